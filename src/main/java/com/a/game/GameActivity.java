/*
 * A base activity that stores the latest created instance in a static field so that static helpers
 * can reach it. dispatch with action 1 opens args[0] as a URI through a VIEW intent. Destroying
 * the activity finishes it if needed and then ends the whole process.
 */
package com.a.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public abstract class GameActivity extends Activity {

    public static final GameActivity getInstance() {
        return GameActivity.instance;
    }

    public static GameActivity instance;

    private static String[] emptyArgs;

    static {
        GameActivity.emptyArgs = new String[]{""};
    }

    public static void dispatch(int action, String[] args) {
        switch (action) {
            case 1:
                // This needs instance set and args holding at least one element.
                GameActivity.instance.startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse(args[0])));
                break;
            default:
                break;
        }
    }

    public static Context getContext() {
        return GameActivity.instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field is set only after super.onCreate, so getInstance and getContext return null
        // until the first onCreate.
        GameActivity.instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!this.isFinishing()) {
            this.finish();
        }

        // This ends the entire process, not only this activity.
        System.exit(0);
    }

}
