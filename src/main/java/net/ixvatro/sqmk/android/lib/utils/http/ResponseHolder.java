/*
 * Carries a response, the client that produced it and its body stream from executeRequest to
 * RequestThread, which hands the response and stream to the callback and shuts the client down
 * afterwards.
 */
package net.ixvatro.sqmk.android.lib.utils.http;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

final class ResponseHolder {
  HttpResponse response;
  DefaultHttpClient client;
  InputStream stream;

  public ResponseHolder(HttpResponse newResponse, DefaultHttpClient newClient, InputStream newStream) {
    response = newResponse;
    client = newClient;
    stream = newStream;
  }
}
