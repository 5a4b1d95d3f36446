/*
 * Throttles the percentage progress from NativeBridge's copy before it reaches the owning task's
 * DownloadListener, reporting at most once per task.timeoutMillis, except that 100 or more is
 * always passed on.
 */
package net.ixvatro.sqmk.android.lib.core;

import net.ixvatro.sqmk.android.lib.utils.NetReadEventListener;

final class DownloadProgressListener
    implements NetReadEventListener {

    DownloadProgressListener(DownloadTask downloadtask, String s, DownloadTask downloadtask1) {
        owner = downloadtask;
        path = s;
        task = downloadtask1;
    }

    @Override
    public final void onProgress(long l, long l1, int i) {
        long l3 = System.currentTimeMillis();
        if(owner.listener != null) {
            if(i >= 100) {
                DownloadTask downloadTask = task;
                owner.listener.onProgress(i);
                // Resetting to -1 lets the next call report at once.
                downloadTask.lastProgressTime = -1;
            }else if (l3 > task.lastProgressTime + task.timeoutMillis) {
                owner.listener.onProgress(i);
                task.lastProgressTime = l3;
            }

        }
    }

    final DownloadTask owner;
    private final String path;
    private final DownloadTask task;
}
