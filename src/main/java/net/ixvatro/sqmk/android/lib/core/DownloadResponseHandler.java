/*
 * Writes an HTTP download body to filePath through its DownloadTask and reports the outcome.
 * onResponse skips the write when the request already failed. Otherwise it streams the body via
 * downloadTo with the task's key bytes and deletes the file on any failure. It then calls
 * onFinished, and finally removes the file if it was registered in DownloadTask.tempFiles.
 */
package net.ixvatro.sqmk.android.lib.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.conn.EofSensorInputStream;

import net.ixvatro.sqmk.android.lib.utils.http.RequestException;
import net.ixvatro.sqmk.android.lib.utils.http.ResponseListener;


public final class DownloadResponseHandler
    implements ResponseListener {

    public DownloadResponseHandler(DownloadTask downloadtask, String s, DownloadListener downloadlistener, String s1) {
        owner = downloadtask;
        filePath = s;
        listener = downloadlistener;
        sourceName = s1;
    }

    @Override
    public final void onResponse(HttpResponse httpresponse, InputStream inputstream, RequestException requestexception) {
        Exception exception = requestexception;
        boolean flag1 = requestexception == null;

        if(flag1) {
            try {
                if(inputstream instanceof EofSensorInputStream) {
                    // The stream is kept on the task only while the copy runs; the finally block
                    // clears it again.
                    owner.sensorStream = (EofSensorInputStream) inputstream;
                }
                OutputStream outputstream = new FileOutputStream(filePath);
                try {
                    // The entity's content length is -1 when the server does not send it;
                    // downloadTo then gives no real percentage until the end of the body.
                    flag1 = owner.downloadTo(owner.keyBytes, inputstream, outputstream, filePath, httpresponse.getEntity().getContentLength());
                } finally {
                    inputstream.close();
                    outputstream.close();
                    owner.sensorStream = null;
                }
                if(!flag1) {
                    File file = new File(filePath);
                    file.delete();
                }
            } catch (Exception ex) {
                new File(filePath).delete();
                exception = ex;
                flag1 = false;
            } catch (Throwable t) {
                if(!flag1) {
                    new File(filePath).delete();
                }
                throw t;
            }
        }
        if(listener != null) {
            try {
                // Exceptions thrown by the listener are swallowed so that the temp-file cleanup
                // below still runs.
                listener.onFinished(flag1, exception);
            } catch(Exception e2) {
            }
        }
        // Files registered as temporary are removed after the listener has been notified, even
        // after a successful download.
        if(DownloadTask.tempFiles.indexOf(filePath) >= 0){
            File file = new File(filePath);
            file.delete();
            DownloadTask.tempFiles.remove(filePath);
        }
    }
    final DownloadTask owner;
    private final String filePath;
    private final DownloadListener listener;
    private final String sourceName;
}
