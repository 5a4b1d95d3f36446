package net.ixvatro.sqmk.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * The boot screen an app extends: it shows an empty layout, lets the app set the library up, then
 * hands over to the app, which starts its own activity.
 */
public abstract class BootBaseActivity extends Activity {

    public abstract void onSetup(Activity activity);

    public abstract void onBootFinished();

    protected void onLayoutCreated(RelativeLayout layout) {
        setContentView(layout);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        onLayoutCreated(new RelativeLayout(this));
        onSetup(this);
        onBootFinished();
    }
}
