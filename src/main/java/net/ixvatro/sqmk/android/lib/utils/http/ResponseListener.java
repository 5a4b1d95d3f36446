/*
 * On success exception is null; on failure response and stream are null and exception holds the
 * cause.
 */
package net.ixvatro.sqmk.android.lib.utils.http;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public interface ResponseListener {
  void onResponse(HttpResponse response, InputStream stream, RequestException exception);
}
