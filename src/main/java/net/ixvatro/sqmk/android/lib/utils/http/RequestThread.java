/*
 * Runs one HttpRequester.executeRequest call on its own thread, reports the outcome to callback,
 * then shuts the client's connection manager down. The creator sets url, headers, formParams and
 * callback before start(), while the constructor fixes request type, cookie saving and context.
 */
package net.ixvatro.sqmk.android.lib.utils.http;

import android.content.Context;

import java.util.Map;

final class RequestThread extends Thread {
  public String url;
  public Map headers;
  public Map formParams;
  public ResponseListener callback;
  private final int requestType;
  private final boolean saveCookies;
  private final Context appContext;

  RequestThread(int requestType, boolean saveCookies, Context appContext) {
    super();

    this.requestType = requestType;
    this.saveCookies = saveCookies;
    this.appContext = appContext;
  }

  @Override
  public final void run() {
    ResponseHolder responseHolder = null;

    try {
      RequestException requestException = null;
      try {
        responseHolder = HttpRequester.executeRequest(requestType, url, headers, formParams, saveCookies, appContext);
      } catch (Exception ex) {
        // Any Exception from the request is wrapped, so the callback gets a RequestException whose
        // getCause() is the original failure.
        requestException = new RequestException();
        requestException.initCause(ex);
        responseHolder = null;
      }

      if (responseHolder == null) {
        callback.onResponse(null, null, requestException);
      } else {
        callback.onResponse(responseHolder.response, responseHolder.stream, requestException);
      }
    }
    finally {
      // Shutdown runs only after onResponse returns, or throws, so the callback must finish
      // reading the stream before it returns.
      if (responseHolder != null) {
        try {
          responseHolder.client.getConnectionManager().shutdown();
        } catch (Exception e) {}
      }
    }
  }
}
