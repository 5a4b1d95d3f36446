/*
 * Opens a byte stream for a string address in one of two schemes. Scratchpad addresses are parsed
 * into an id, position and length, and a buffer of that length is passed with them to Natives.a
 * and then wrapped in memory. Resource addresses open an asset of the running GameActivity, and
 * any other prefix yields null.
 */
package io.source;

import com.a.game.GameActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import jni.Natives;

public final class SourceStreams {
    public static DataInputStream openDataStream(String url) throws IOException {
        return new DataInputStream(openStream(url));
    }

    public static InputStream openStream(String url) throws IOException {
        InputStream ret = null;
        if (url.startsWith("scratchpad:///")) {
            // Form: scratchpad:///<id>;pos=<offset>,length=<size>, read through native code
            int start = url.indexOf("scratchpad:///");
            String posStart = "pos=";
            int startPos = url.indexOf("pos=");
            String lenStart = "length=";
            int startLen = url.indexOf("length=");

            int endPos = start + "scratchpad:///".length();
            int endStartPos = startPos + posStart.length();
            int endStartLen = startLen + lenStart.length();

            int nEnd = url.indexOf(";", endPos);
            int endPos_ = url.indexOf(",", endStartPos);
            int endLen = url.indexOf(",", endStartLen);
            if (nEnd < 0) {
                nEnd = url.length();
            }
            if (endPos_ < 0) {
                endPos_ = url.length();
            }
            if (endLen < 0) {
                endLen = url.length();
            }

            String funcId = url.substring(endPos, nEnd);
            String pos = url.substring(endStartPos, endPos_);
            String length = url.substring(endStartLen, endLen);
            // Integer.parseInt throws NumberFormatException for a malformed field.
            int nLen = Integer.parseInt(length);
            byte[] buf = new byte[nLen];
            int id = Integer.parseInt(funcId);
            int nPos = Integer.parseInt(pos);
            Natives.a(id, buf, nPos, buf.length);
            ret = new ByteArrayInputStream(buf);
        } else if (url.startsWith("resource:///")) {
            // The text after the prefix is the asset path given to the activity's AssetManager.
            String filename = url.substring("resource:///".length());
            GameActivity activity = GameActivity.getInstance();
            ret = activity.getAssets().open(filename);
        }
        return ret;
    }
}
