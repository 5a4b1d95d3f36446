/*
 * Handles key data and decoding for downloads. The constructor derives 16 key bytes from the
 * config uuid and default data from the SDK key. onError replaces data with bytes parsed from a
 * successful status response and hands it to onComplete. downloadTo copies a body unchanged when
 * the key bytes OR to zero; otherwise it buffers the body in a private temp file and passes it
 * through NativeBridge with the key. A separate static one-byte XOR key, summed from the SDK key
 * or uuid, masks the hex helpers toHex and fromHex.
 */
package net.ixvatro.sqmk.android.lib.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ixvatro.sqmk.android.lib.api.ApiRequest;
import net.ixvatro.sqmk.android.lib.api.ApiStatusRequest;
import net.ixvatro.sqmk.android.lib.api.StatusCallback;
import net.ixvatro.sqmk.android.lib.utils.NativeBridge;

import org.apache.http.conn.EofSensorInputStream;


public final class DownloadTask extends RequestUtil implements StatusCallback {

    public DownloadListener listener;
    public byte data[];


    /**
     * Minimum milliseconds between the progress reports that DownloadProgressListener forwards.
     */
    long timeoutMillis = 1000;
    long lastProgressTime = -1;
    EofSensorInputStream sensorStream = null;
    /**
     * Cached XOR key shared by every task; 0 means not yet computed.
     */
    private static byte xorKey = 0;
    /**
     * Static copy of the config uuid, set by each constructor and used as the XOR-key source when
     * there is no SDK key.
     */
    private static String packageName = "";
    /**
     * Paths of temporary files, shared by all tasks; DownloadResponseHandler deletes and
     * unregisters a download target found here.
     */
    static ArrayList tempFiles = new ArrayList();
    /**
     * 16 bytes parsed from the config uuid, which DownloadResponseHandler passes to downloadTo.
     */
    byte[] keyBytes;



    /**
     * Requires DeviceIdentity.init to have run, because the uuid is read through getInstance. With
     * null input, data becomes the SDK key padded or cut to 32 characters as ISO-8859-1 bytes; a
     * 40-character key keeps its first 32.
     */
    public DownloadTask(byte abyte0[]) {
        packageName = DeviceIdentity.getInstance().config.uuid;
        keyBytes = toKeyBytes(packageName);
        if(abyte0 == null) {
            try {
                String sdkKey = ApiRequest.getSdk().sdkKey;
                String padedKey = padTo32(sdkKey);
                sdkKey = padedKey;
                if(sdkKey == null) {
                    sdkKey = packageName;
                }
                data = sdkKey.toString().getBytes("ISO-8859-1");
            }
            catch(UnsupportedEncodingException e) {
                data = null;
            }
        } else {
            this.data = abyte0;
        }

        // Once a call has cached the XOR key, later tasks keep it, so the first successful
        // computation fixes it for the process.
        initXorKey();
    }

    /**
     * Hex-encodes each byte after XOR with the shared key, two lowercase digits per byte; with key
     * 0x01, byte 0x0a becomes "0b". Returns null for null input.
     */
    public static String toHex(byte abyte0[])
    {
        if(abyte0 != null)
        {
            initXorKey();
            StringBuilder stringbuilder = new StringBuilder();
            for(int i = 0; i < abyte0.length; i++)
            {
                // Masking with 0xff keeps negative results to two digits, so -1 gives "ff" rather
                // than a sign-extended value.
                String s = Integer.toHexString((abyte0[i] ^ xorKey) & 0xff);
                if(s.length() < 2)
                {
                    s = (new StringBuilder("0")).append(s).toString();
                }
                stringbuilder.append(s);
            }

            return stringbuilder.toString();
        } else
        {
            return null;
        }
    }

    /**
     * Deletes every listed file that still exists but leaves the paths in the list.
     */
    public static void deleteTempFiles()
    {
        for(int i = 0; i < tempFiles.size(); i++)
        {
            String s = (String)tempFiles.get(i);
            File file = new File(s);
            if(file.exists())
            {
                file.delete();
            }
        }

    }

    /**
     * Reverses toHex: each pair of hex digits is parsed and XORed with the same shared key, so
     * toHex followed by fromHex returns the input. The string must have an even length; an odd
     * last digit makes substring throw.
     */
    public static byte[] fromHex(String s)
    {
        if(s != null)
        {
            initXorKey();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            for(int i = 0; i < s.length(); i += 2)
            {
                bytearrayoutputstream.write(xorKey ^ Integer.parseInt(s.substring(i, i + 2), 16));
            }

            return bytearrayoutputstream.toByteArray();
        } else
        {
            return null;
        }
    }

    /**
     * Left-pads with '0' to 32 characters and keeps only the first 32; null becomes 32 zeros, and
     * "abc" becomes 29 zeros followed by "abc".
     */
    private static String padTo32(String s){
        if(s == null)
        {
            s = "";
        }
        StringBuilder sBuilder = new StringBuilder(s);
        while(sBuilder.length() < 32)
        {
            sBuilder.insert(0, "0");
        }
        return sBuilder.toString().substring(0, 32);
    }

    /**
     * Never returns null: a null holder, a holder not typed as ApiStatusRequest, or a response
     * without pairs each give a new empty list.
     */
    public static List getResultList(RequestHolder holder){
        if(holder == null) {
            return new ArrayList();
        }
        ApiStatusRequest response = (ApiStatusRequest) holder.getRequestAs(ApiStatusRequest.class);
        List pairs = null;
        if(response != null)
            pairs = response.pairs;
        if(pairs == null) {
            pairs = new ArrayList();
        }
        return pairs;
    }


    /**
     * Sums the source's ISO-8859-1 bytes into one byte with wraparound, so bytes 0x30 and 0x31
     * give 0x61; an exception leaves the key at 0, and the next call retries.
     */
    private static void initXorKey() {
        if (xorKey != 0){
            return;
        }
        ByteArrayOutputStream bos = null;
        try{
            bos = new ByteArrayOutputStream();

            String sdkKey = ApiRequest.getSdk().sdkKey;

            if (sdkKey == null) {
                sdkKey = packageName;
            }
            byte[] arrayOfByte=sdkKey.getBytes("ISO-8859-1");
            bos.write(arrayOfByte);
            arrayOfByte = bos.toByteArray();
            for (int i = 0; i < arrayOfByte.length; i++) {
                xorKey = (byte)(xorKey + arrayOfByte[i]);
            }
            // A sum of exactly zero is stored as -1, because 0 marks the key as not computed and
            // would trigger recomputation on every call.
            if (xorKey == 0)
            {
                xorKey = -1;
            }
        } catch (Exception localException2){

        }
    }



    /**
     * Pads or truncates to 32 characters, then parses each two-character pair as hex, giving 16
     * bytes; "0a1b" yields 14 zero bytes, then 0x0a and 0x1b. Non-hex characters throw
     * NumberFormatException.
     */
    private static byte[] toKeyBytes(String s){
        s = padTo32(s);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        for(int i = 0; i < s.length(); i += 2) {
            bytearrayoutputstream.write(Integer.parseInt(s.substring(i, i + 2), 16));
        }
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Returns null for a null holder or for one typed as anything other than ApiStatusRequest.
     */
    public static ApiStatusRequest getResponse(RequestHolder requestHolder) {
        ApiStatusRequest apiRequest;
        if(requestHolder == null)
            apiRequest = null;
        else
            apiRequest = (ApiStatusRequest)requestHolder.getRequestAs(ApiStatusRequest.class);
        return apiRequest;
    }

    @Override
    public final void onError(ApiStatusRequest apistatusrequest, Exception error) {

        RequestHolder requestHolder = new RequestHolder(this, apistatusrequest, ApiStatusRequest.class);
        // Only an OK status with a successful request keeps data, replacing it with key bytes
        // parsed from errorDetail when present; any other outcome sets data to null before the
        // listener is told.
        if(apistatusrequest.status == ApiStatusRequest.STATUS_OK && (requestHolder.request == null ? false : requestHolder.request.success)) {
            String errorDetail = apistatusrequest.errorDetail;
            if(errorDetail != null) {
                data = toKeyBytes(errorDetail);
            }
            notifyListener(requestHolder, error);
        } else {
            data = null;
            notifyListener(requestHolder, error);
        }
    }

    /**
     * Hands the current data, possibly null, to onComplete; nothing happens without a listener.
     */
    public final void notifyListener(RequestHolder requestHolder, Exception ex){
        if(listener != null) {
            DownloadListener downloadlistener = listener;
            byte[] vData = data;
            downloadlistener.onComplete(requestHolder, vData, ex);
        }
    }



    /**
     * Writes the length header, then lets NativeBridge transform the input with data into the
     * output; for example, l = 0x0102 writes 02 01 followed by six zero bytes. Returns false if
     * any step throws. The input is closed either way, and the output is left to the caller.
     */
    public final boolean copyStream(InputStream inputStream, long l, OutputStream outputStream)
    {
        String fileName = String.valueOf((new Date()).getTime());
        File file = ApiRequest.getContext().getFileStreamPath(fileName);
        boolean flag = true;
        try{
            int j;
            j = 0;
            // 8-byte little-endian length header
            while(j < 8) {
                outputStream.write((byte)(0xffL & l));
                l >>= 8;
                j++;
            }
            new NativeBridge();
            NativeBridge.transferBytes(data, inputStream, outputStream);
            inputStream.close();
        } catch (Exception ex){
            flag = false;
            try{
                inputStream.close();
            } catch (Exception closeEx){
            }
        }finally{
            file.delete();
        }
         return flag;
    }



    /**
     * Returns false on any exception. The output stream is not closed here;
     * DownloadResponseHandler closes it.
     */
    public final boolean downloadTo(byte[] header, InputStream inputStream, OutputStream outputStream, String s, long l){
        int i = 0;
        for (int j = 0; j < header.length; j++){
            i |= header[j];
        }
        if (i == 0){
            // all-zero key: copy the data unchanged
            long total = 0L;
            try{
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    // A zero-length read is retried rather than treated as the end of the body.
                    if (read == 0) {
                        continue;
                    }
                    if (read < 0) {
                        if (l <= 0 && inputStream instanceof EofSensorInputStream && listener != null) {
                            // With no length known, the end of the body is the one point that
                            // gives a percentage.
                            listener.onProgress(100);
                        }
                        return true;
                    }
                    total += read;
                    if (inputStream instanceof EofSensorInputStream && listener != null) {
                        // Reports total as a percentage of l; for example, 512 of 2048 bytes
                        // reports 25. A length of -1 (not sent) or 0 gives no percentage until
                        // the end, so 0 is reported meanwhile.
                        listener.onProgress(l > 0 ? (int) ((double) total / l * 100.0) : 0);
                    }
                    outputStream.write(buffer, 0, read);
                }
            }catch (Exception localException) {
            }
            return false;
        }
        // buffer the download in a temporary file, then decode it into the output
        boolean success;
        try{
            String s2 = String.valueOf(new Date().getTime());
            // The temp file is named by the current time in milliseconds inside the app's private
            // files directory, and the finally block deletes it whether or not the copy worked.
            File file = ApiRequest.getContext().getFileStreamPath(s2);
            try {
                new NativeBridge();
                OutputStream tempOutput = ApiRequest.getContext().openFileOutput(s2, 0);
                long length;
                try{
                    // Progress is reported only when the body is an EofSensorInputStream; the
                    // returned length bounds the later transfer.
                    length = NativeBridge.copyWithListener(inputStream, tempOutput,
                            inputStream instanceof EofSensorInputStream ? new DownloadProgressListener(this, s, this) : null);
                    success = true;
                }catch (Exception ex){
                    success = false;
                    length = 0L;
                }finally {
                    tempOutput.close();
                }
                // The second pass reads the temp file back and passes key, file stream, output and
                // copied length to NativeBridge; a failed copy skips this step and the method
                // returns false.
                if (success) {
                    FileInputStream tempInput = ApiRequest.getContext().openFileInput(s2);
                    try{
                        NativeBridge.transferBytesLimited(header, tempInput, outputStream, length);
                    }finally {
                        tempInput.close();
                    }
                }
            }finally {
                file.delete();
            }
        }catch (Exception exception){
            success = false;
        }
        return success;
    }

    @Override
    public final void finalize() {
        deleteTempFiles();
    }
}
