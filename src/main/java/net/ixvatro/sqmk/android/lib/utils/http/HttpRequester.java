package net.ixvatro.sqmk.android.lib.utils.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Each request runs on a new RequestThread, and the ResponseListener is called on that thread, not
 * on the caller's.
 */
public final class HttpRequester {
  /**
   * Shared by all requests. Null means no User-Agent header is sent.
   */
  private static String userAgent = null;

  /**
   * Starts the thread which will execute the request.
   *
   * @param requestType  The type of request. 0 = GET, 1 = POST
   * @param location     The location of the resource
   * @param headers      Any headers that should be appended to the request
   * @param formData     Form parameters, or HTTP client parameters if GET is used
   * @param listener     The callback with the response
   * @param storeCookies This flag specifies if cookies should be stored
   * @param context      Android app context, needed if the cookies need to be stored
   */
  private static void startRequestThread(int requestType, String location,
                                         Map headers, Map formData,
                                         ResponseListener listener, boolean storeCookies, Context context) {
    RequestThread httpRequestThread = new RequestThread(requestType, storeCookies, context);
    httpRequestThread.url = location;
    httpRequestThread.headers = headers;
    httpRequestThread.formParams = formData;
    httpRequestThread.callback = listener;
    httpRequestThread.start();
  }

  public static final void clearCookies(Context context) {
    CookieManager cookieManager = getCookieManager(context);
    cookieManager.removeAllCookie();
    CookieSyncManager.getInstance().sync();
  }

  public static void setUserAgent(String newUserAgent) {
    userAgent = newUserAgent;
  }

  /**
   * Performs a HTTP POST request.
   *
   * @param location        The location of the resource
   * @param httpHeaders     Any headers that should be appended to the request
   * @param requestData     Form parameters
   * @param responseHandler The callback with the response
   * @param context         Android app context
   */
  public static final void post(String location, Map httpHeaders, Map requestData,
                                ResponseListener responseHandler, Context context) {
    // POST always stores cookies, so context must be non-null.
    startRequestThread(1, location, httpHeaders, requestData, responseHandler, true, context);
  }

  /**
   * Performs a HTTP GET request without storing any cookies.
   *
   * @param location        The location of the resource
   * @param httpHeaders     Any headers that should be appended to the request
   * @param responseHandler The callback with the response
   */
  public static final void get(String location, Map httpHeaders, ResponseListener responseHandler) {
    // A null context is fine here because cookies are never stored.
    startRequestThread(0, location, httpHeaders, null, responseHandler, false, null);
  }

  /**
   * Performs a HTTP GET request and stores any cookies which need to be stored.
   *
   * @param location        The location of the resource
   * @param httpHeaders     Any headers that should be appended to the request
   * @param responseHandler The callback with the response
   * @param context         Android app context
   */
  public static final void getWithCookies(String location, Map httpHeaders,
                                          ResponseListener responseHandler, Context context) {
    startRequestThread(0, location, httpHeaders, null, responseHandler, true, context);
  }

  /**
   * context must be non-null whenever no CookieSyncManager exists yet.
   */
  private static CookieManager getCookieManager(Context cxt) {
    try {
      // getInstance throws until createInstance has run. The catch creates the manager from the
      // application context and syncs again.
      CookieSyncManager.getInstance().sync();
    } catch (Exception e) {
      CookieSyncManager.createInstance(cxt.getApplicationContext());
      CookieSyncManager.getInstance().sync();
    }

    CookieManager.getInstance().acceptCookie();
    CookieManager.getInstance().removeExpiredCookie();
    return CookieManager.getInstance();
  }

  /**
   * Executes a request with the given parameters
   *
   * @param requestType  The type of request. 0 = GET, 1 = POST
   * @param location     The location of the resource
   * @param httpHeaders  Any headers that should be appended to the request
   * @param requestData  Form parameters, or HTTP client parameters if GET is used
   * @param storeCookies This flag specifies if cookies should be stored
   * @param context      Android app context, needed if the cookies need to be stored
   * @return Response holder
   * @throws Exception if the request cannot be built or executed
   */
  static final ResponseHolder executeRequest(int requestType, String location,
                                             Map httpHeaders, Map requestData,
                                             boolean storeCookies, Context context) throws Exception {
	URL url = new URL(location);
	try {
	  // A location that already parses as a URI is kept as it stands: its escapes (buildUri
	  // percent-encodes query values, a server may hand out escaped URLs) must reach the server once.
	  new URI(location);
	} catch (URISyntaxException unescaped) {
	  try {
	    // Only a location with characters a URI can't hold goes through the multi-argument URI
	    // constructor, which quotes them, for example a space becomes %20. It quotes '%' too, which
	    // is why escaped text must not get here. On URISyntaxException the original string is kept.
	    URL escapeCheckUrl = new URI(url.getProtocol(), url.getUserInfo(),
		                             url.getHost(), url.getPort(),
		                             url.getPath(), url.getQuery(),
		                             url.getRef()).toURL();
	    location = escapeCheckUrl.toString();
	  } catch (URISyntaxException e) {}
	}

	KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	trustStore.load(null, null);

	SSLSocketFactory sslSocketFactory = new TlsSocketFactory(trustStore);
    sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

    Scheme httpsScheme = new Scheme("https", sslSocketFactory, 443);
    // Every request gets a fresh client with https registered on port 443. RequestThread shuts its
    // connection manager down after the callback.
    DefaultHttpClient httpClient = new DefaultHttpClient();
    httpClient.getConnectionManager().getSchemeRegistry().register(httpsScheme);

    HttpUriRequest request = null;
    HttpContext httpContext = null;

    HttpResponse httpResponse;
	InputStream responseStream = null;

    httpContext = new BasicHttpContext();
    httpContext.setAttribute("http.protocol.version", HttpVersion.HTTP_1_1);
    httpContext.setAttribute("http.protocol.expect-continue", false);
    httpContext.setAttribute("http.protocol.content-charset", "UTF-8");

    HttpParams httpParams = httpClient.getParams();

    // Timeouts are 30000 ms, or 30 s, for GET and POST alike, so a stalled server can't hold the
    // request thread (and the caller waiting for its reply) for ever.
    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
    HttpConnectionParams.setSoTimeout(httpParams, 30000);

    if (requestType == 0) {
      // GET request
      httpParams.setParameter("http.protocol.cookie-policy", "compatibility");

      // For GET, requestData becomes client parameters, not a query string, so any query must
      // already be part of location.
      if (requestData != null) {
        for (Map.Entry valuePair : (Set<Map.Entry>) requestData.entrySet()) {
          httpParams.setParameter((String) valuePair.getKey(), valuePair.getValue());
        }
      }

      request = new HttpGet(location);
    } else {
      // HTTP POST request
      HttpPost httpPost = new HttpPost(location);

      List nameValuePairs = new ArrayList();
      if (requestData != null) {
        for (Map.Entry valuePair : (Set<Map.Entry>) requestData.entrySet()) {
          nameValuePairs.add(new BasicNameValuePair((String) valuePair.getKey(), (String) valuePair.getValue()));
        }
      }
      // Values are cast to String and form-encoded in UTF-8, so {"a": "x y"} sends "a=x+y". A null
      // map sends an empty body.
      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

      request = httpPost;
    }

    // Locale.toString gives forms such as "en_US", with an underscore.
    request.addHeader("Accept-Language", Locale.getDefault().toString());
    if (userAgent != null) {
      request.addHeader("User-Agent", userAgent);
    }
    // Each header value must be a List of Strings, and every element adds its own header line. For
    // example, {"X": ["1", "2"]} sends two X headers.
    if (httpHeaders != null) {
      for (Map.Entry httpHeader : (Set<Map.Entry>) httpHeaders.entrySet()) {
        List headerValues = (List) httpHeader.getValue();
        for(int valueIndex = 0; valueIndex < headerValues.size(); ++valueIndex) {
          request.addHeader((String) httpHeader.getKey(), (String) headerValues.get(valueIndex));
        }
      }
    }

    try {
      httpResponse = httpClient.execute(request, httpContext);
    } catch (Exception e) {
      httpClient.getConnectionManager().shutdown();
      throw e;
    }

    // getHeaders matches Set-Cookie regardless of case. Cookies are stored under the escaped
    // location.
    if (storeCookies) {
      Header[] responseHeaders = httpResponse.getHeaders("SET-COOKIE");

      CookieManager cookieManager = getCookieManager(context);
      for (int hdrIndex = 0; hdrIndex < responseHeaders.length; ++hdrIndex) {
        cookieManager.setCookie(location, responseHeaders[hdrIndex].getValue());
      }
      cookieManager.removeExpiredCookie();

      CookieSyncManager.getInstance().sync();
    }

    // The stream is still open, so the client travels with it until RequestThread shuts the client
    // down.
    responseStream = httpResponse.getEntity() != null
        ? httpResponse.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
    return new ResponseHolder(httpResponse, httpClient, responseStream);
  }
}
