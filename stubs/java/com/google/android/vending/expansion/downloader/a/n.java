package com.google.android.vending.expansion.downloader.a;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.google.android.vending.a.c;
import com.google.android.vending.a.w;

/**
 * Stand-in for the Play expansion-file downloader service (the product ships an obfuscated copy
 * of Google's library under this name), only the members LoginService and LoginReceiver use.
 * There is no Play Store or licence server here: the licence check cannot pass, so nothing is
 * ever downloaded.
 */
public abstract class n extends Service {
    /** Licence public key. */
    public abstract String h();

    /** Salt of the obfuscator. */
    public abstract byte[] i();

    public abstract c j();

    public abstract w k();

    /** Class name of the alarm receiver. */
    public abstract String l();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Would start the download service when files are missing. The licence is always refused
     * here, so it starts nothing.
     */
    public static void a(Context context, Intent intent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
    }
}
