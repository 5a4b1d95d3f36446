/*
 * Startup activity built on BootBaseActivity: setup hands the activity to the device library, and
 * when boot finishes it marks the device info ready, starts MtxLauncher with a "type" extra, then
 * finishes itself.
 */
package com.valvirio.android_googleplay.field;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import net.ixvatro.sqmk.android.lib.BootBaseActivity;

public class BootActivity extends BootBaseActivity
{
    @Override
    public final void onSetup(Activity activity)
    {
        DeviceInfo.initGpLib(activity);
    }

    @Override
    protected final void onLayoutCreated(RelativeLayout layout)
    {
        super.onLayoutCreated(layout);
    }

    @Override
    public final void onBootFinished()
    {
        Intent intent = new Intent(this, MtxLauncher.class);
        intent.putExtra("type", "execute()");
        DeviceInfo.markReady();
        startActivity(intent);
        // Finishing here takes the boot screen off the back stack once the launcher has been
        // started.
        finish();
    }

    public BootActivity()
    {
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }
}
