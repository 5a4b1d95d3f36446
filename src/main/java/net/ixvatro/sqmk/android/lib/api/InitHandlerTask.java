/*
 * Runs on the UI thread from ApiRequest.init to create the shared main-looper Handler.
 */
package net.ixvatro.sqmk.android.lib.api;

import android.os.Handler;

final class InitHandlerTask implements Runnable {

    @Override
    public final void run() {
        ApiRequest.handler = new Handler(ApiRequest.activity.getMainLooper());
    }
}
