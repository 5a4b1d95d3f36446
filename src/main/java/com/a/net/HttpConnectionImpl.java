/*
 * Forwards each HttpConnection call to one HttpURLConnection opened from the URL in the
 * constructor. openConnection only creates the connection object. Nothing reaches the network
 * until connect, or until a call such as getInputStream or getResponseCode connects implicitly.
 * The request method and properties must be set before that happens.
 */
package com.a.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * java.net.HttpURLConnectionをラップする。
 */
public final class HttpConnectionImpl implements HttpConnection {

    /** HttpURLConnection */
    private HttpURLConnection hc;

    /**
     * コンストラクタ
     *
     * @param urlString URL
     * @throws java.io.IOException URLのフォーマットが正しくないなど
     */
    public HttpConnectionImpl(String urlString) throws IOException {
        // The cast needs an http or https URL; other schemes produce a different URLConnection and
        // a ClassCastException.
        this.hc = (HttpURLConnection) new URL(urlString).openConnection();
    }

    @Override
    public final String getHeaderField(String key) {
        return this.hc.getHeaderField(key);
    }

    @Override
    public final void connect() throws IOException {
        this.hc.connect();
    }

    @Override
    public final void setRequestProperty(String key, String value) {
        this.hc.setRequestProperty(key, value);
    }

    @Override
    public final void disconnect() {
        this.hc.disconnect();
    }

    @Override
    public final void setRequestMethod(String method)
            throws ProtocolException {
        this.hc.setRequestMethod(method);
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        return this.hc.getInputStream();
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        // Output has to be enabled before getOutputStream, which otherwise throws; with output
        // enabled, a request still set to GET is sent as POST.
        this.hc.setDoOutput(true);
        return this.hc.getOutputStream();
    }

    @Override
    public final long getContentLength() {
        // HttpURLConnection reports -1 when the header is absent or not a number; the int is
        // widened to long.
        return this.hc.getContentLength();
    }

    @Override
    public final int getResponseCode() throws IOException {
        return this.hc.getResponseCode();
    }

}
