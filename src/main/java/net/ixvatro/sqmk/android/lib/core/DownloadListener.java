/*
 * Receives a DownloadTask's progress percentages, its status-request result with key data, and the
 * success flag of a file download.
 */
package net.ixvatro.sqmk.android.lib.core;

public interface DownloadListener {

    public abstract void onProgress(int i);

    public abstract void onComplete(RequestHolder requestHolder, byte[] abyte0, Exception ex);

    public abstract void onFinished(boolean flag, Exception ex);

}
