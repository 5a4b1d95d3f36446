/*
 * Sets the session user agent when the application object is constructed, and deletes temporary
 * download files in onTerminate.
 */
package net.ixvatro.sqmk.android.lib;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.core.DownloadTask;
import net.ixvatro.sqmk.android.lib.utils.SessionState;

public class IXVATROApplication extends Application {

    private Map extras;

    public IXVATROApplication() {
        SessionState.setUserAgent("net.ixvatro.lib");
        extras = new HashMap();
    }

    @Override
    public void onTerminate() {
        DownloadTask.deleteTempFiles();
    }
}
