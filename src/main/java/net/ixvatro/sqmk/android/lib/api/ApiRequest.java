/*
 * Shared base for asynchronous API calls. init must run once first: it sets the static device
 * identity, the version strings, an optional session value and a main-thread Handler that every
 * request relies on. A subclass's buildRequest, reached through execute, calls requestGet or
 * requestPost. These add session and locale headers and a version parameter; POST also gets a
 * request id and a signature digest. The request then goes to HttpRequester with this object as
 * listener. onResponse decodes and parses the reply and posts a ResponseTask to the main thread,
 * which handles the status, the reply signature and the subclass's parseResponse, checkResult and
 * onFailure.
 */
package net.ixvatro.sqmk.android.lib.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import net.ixvatro.sqmk.android.lib.core.AppConfig;
import net.ixvatro.sqmk.android.lib.core.DeviceIdentity;
import net.ixvatro.sqmk.android.lib.messages.EncodedStrings;
import net.ixvatro.sqmk.android.lib.messages.UrlBuilder;
import net.ixvatro.sqmk.android.lib.utils.DigestUtils;
import net.ixvatro.sqmk.android.lib.utils.http.HttpRequester;
import net.ixvatro.sqmk.android.lib.utils.http.RequestException;
import net.ixvatro.sqmk.android.lib.utils.http.ResponseListener;

/**
 * API 共通スーパークラス
 */
public abstract class ApiRequest
implements
    ResponseListener
{

    /**
     * Tag for the log lines written when the build number check in init fails.
     */
    private static final String LOG_TAG = "net.ixvatro.lib";

    /** ct.inf に記載されるべきビルド番号 */
    private static final long BUILD_NUMBER = 1414640454L;

    /**
     * Set by init and read by the request builders and static helpers, which throw
     * NullPointerException if used before init.
     */
    static DeviceIdentity identity;

    /**
     * Built by init as the fixed prefix plus BUILD_NUMBER, i.e. "EX.1.0.5.1414640454", and added
     * to every POST body.
     */
    private static String appVersion = null;
    /**
     * The same version as a ready "name=value" pair, appended first to every GET URL.
     */
    private static String versionParam = null;

    /**
     * Created on the UI thread by InitHandlerTask; onResponse posts each ResponseTask here, so
     * parsing and callbacks run on the main thread.
     */
    static Handler handler;
    /**
     * Kept by init so InitHandlerTask can reach the main looper.
     */
    static Activity activity;

    /**
     * Read once by init from another package's preferences; null when that read fails, and then no
     * session header is sent.
     */
    private static String brkSession = null;

    /**
     * The transport error passed to onResponse, null on a normal reply; ResponseTask forces
     * success to false when it is set.
     */
    public RequestException requestException;

    /** サーバのメッセージ */
    String serverMessage;

    /**
     * Failure text; reset sets a generic message and ResponseTask replaces it per status code.
     */
    public String errorMessage;

    /**
     * Server status code; 0 means success, while reset and invalid replies use 9.
     */
    public int status;

    /**
     * True only after ResponseTask reads status 0 and nothing rejects the reply afterwards.
     */
    public boolean success;

    /** 非同期リクエスト中かどうか */
    private boolean pending;

    /** リクエスト ID */
    String requestId;

    /**
     * Whether the current request carried a signature; ResponseTask checks the reply signature
     * only when this is true.
     */
    boolean signed;

    /**
     * URL に値を連結する
     * @param url
     * @param nameValue name=value
     */
    private static String appendQuery(String url, String nameValue) {
        // Picks the separator by whether a query already exists: "/p" plus "a=1" gives "/p?a=1",
        // and adding "b=2" then gives "/p?a=1&b=2".
        if (url.indexOf("?") >= 0) {
            url += "&" + nameValue;
        } else {
            url += "?" + nameValue;
        }

        return url;
    }

    /**
     * jsonObject の指定したキーの値を返す。
     */
    public static String getStringOrNull(JSONObject jsonObject, String key) {
        // Returns null when the object is null, the key is absent, or the value is the literal
        // text "null". Otherwise each <br> tag in any letter case becomes a newline, so "a<BR>b"
        // gives "a", a newline, then "b".
        String result = null;

        try {
            String source = (jsonObject != null) ? jsonObject.getString(key) : null;
            if (source != null) {
                if (!"null".equals(source)) {
                    result = source.replaceAll("<[Bb][Rr]>", "\n");
                }
            } else {
                result = source;
            }
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * jsonObject の指定したキーの値を返す。
     */
    public static int getIntOrDefault(JSONObject jsonObject, String key) {
        // Any failure gives -1, such as a missing key (parseInt(null) throws) or "4.2", so a real
        // -1 looks the same as a missing value; "42" gives 42.
        int result = -1;

        try {
            result = Integer.parseInt(getStringOrNull(jsonObject, key));
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * jsonObject の指定したキーの値を返す。
     */
    public static Date getDate(JSONObject jsonObject, String key) {
        Date result = null;

        try {
            // Parses with the default locale and time zone; a missing key or text not in this
            // pattern yields null.
            result = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(getStringOrNull(jsonObject, key));
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * デバイスパラメータを生成する。
     * @param includeId ID を含めるかどうか
     */
    public static HashMap buildDeviceParams(boolean includeId) {
        // Raw map of device values used as query or body parameters; it needs init to have set
        // identity.
        HashMap params = new HashMap();

        params.put(EncodedStrings.encodedText07, identity.config.tag);
        params.put(EncodedStrings.encodedText05, Build.VERSION.RELEASE);
        params.put(EncodedStrings.encodedText06, Build.MODEL);
        params.put(EncodedStrings.encodedText08, identity.getVersionCode());

        // The two identity keys are added only on request; ApiStatusRequest asks for them and
        // ItemListRequest does not.
        if (includeId) {
            params.put(EncodedStrings.encodedText02, identity.androidKey);
            params.put(EncodedStrings.encodedText03, identity.uuidKey);
        }

        return params;
    }

    /**
     * セッションとロケールを含むヘッダを生成する。
     */
    public static Map createBaseParams() {
        // Header values are single-element lists, the same shape that send builds.
        HashMap headers = new HashMap();
        addSessionParams(headers);
        return headers;
    }

    private static void addSessionParams(Map params) {
        // The session header is sent only when init read a session value; the locale header, e.g.
        // "ja_JP", is always added.
        if (brkSession != null) {
            List<String> list = new ArrayList<String>();
            list.add(brkSession);
            params.put(UrlBuilder.encodedValue16, list);
        }

        List<String> list = new ArrayList<String>();
        list.add(Locale.getDefault().toString());
        params.put(UrlBuilder.encodedValue18, list);
    }

    private static void addSignature(Map headers, String url, Map<String, String> parameters) {
        // Builds the body part of the signed text in the map's iteration order, dropping the
        // leading "&": {a:"1", b:"x y"} gives "a=1&b=x+y".
        String message = "";

        if (parameters != null) {
            for (String key : parameters.keySet()) {
                message += "&" + URLEncoder.encode(key) + "=" + URLEncoder.encode(parameters.get(key));
            }

            if (message.length() > 0) {
                message = message.substring(1);
            }
        }

        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        String path = uri.getPath();

        // Requests are signed with the first half of the key and ResponseTask checks replies with
        // the second half, so for key "abcdef" requests use "abc" and replies "def".
        String key = getSigningKey();
        key = key.substring(0, key.length() / 2);
        // With no parameters the message stays "", and a URL without a query contributes the text
        // "null", because getQuery returns null and %s prints it that way.
        String salt = String.format("%s|%s|%s|%s", path, query, message, key);

        String sign = DigestUtils.sha256Hex(salt);
        // When the digest is null no signature header is added.
        if (sign != null) {
            List<String> list = new ArrayList<String>();
            list.add(sign);
            headers.put(UrlBuilder.encodedValue19, list);
        }
    }

    /**
     * URL のパラメータリストを生成する。
     * @param category カテゴリ
     */
    protected static List buildParamList(String category) {
        // Ordered category, app name and channel, passed to UrlBuilder.buildUri to form the
        // endpoint.
        List params = new ArrayList();
        params.add(category);
        params.add(identity.config.appName);
        params.add(identity.config.channel);
        return params;
    }

    /**
     * リクエストを送信する。
     * @param method メソッド (0: GET, それ以外: POST)
     * @param url URL
     * @param parameters パラメータ
     */
    private void send(int method, String url, Map<String, String> parameters, boolean sign) {
        // Stored so ResponseTask knows whether to verify this request's reply.
        this.signed = sign;
        String nameValue;
        HashMap headers = new HashMap();

        // HTTP ヘッダ
        addSessionParams(headers);

        // Only 0 means GET; requestGet passes 0 unsigned and requestPost passes 1 signed, so the
        // shown callers never sign a GET.
        if (method == 0) {
            // GET
            nameValue = versionParam;
            // The version pair always comes first, so it gets "?" and the later parameters get
            // "&"; parameter values are appended without URL encoding.
            url = appendQuery(url, nameValue);
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    nameValue = key + "=" + parameters.get(key);
                    url = appendQuery(url, nameValue);
                }
            }
            // Appends a fresh request id and signs the whole URL with no body parameters.
            if (signed) {
                nameValue = EncodedStrings.encodedText21 + "=" + generateRequestId();
                url = appendQuery(url, nameValue);
                addSignature(headers, url, null);
            }

            HttpRequester.getWithCookies(url, headers, this, identity.context);
        } else {
            // POST
            if (parameters == null) {
                // A new map is made when none is passed so the version can still be added; a
                // passed map is changed in place.
                parameters = new HashMap<String, String>();
            }
            parameters.put(EncodedStrings.encodedText16, appVersion);
            if (signed) {
                // The request id is put in the body before signing, so it is part of the signed
                // message.
                parameters.put(EncodedStrings.encodedText21, generateRequestId());
                addSignature(headers, url, parameters);
            }
            HttpRequester.post(url, headers, parameters, this, identity.context);
        }

        // Set after the hand-off; onResponse clears it.
        pending = true;
    }

    private String generateRequestId() {
        // A new random id for each signed request, kept so ResponseTask can include it in the
        // reply check.
        requestId = UUID.randomUUID().toString();
        return requestId;
    }

    static String getSigningKey() {
        // Reads the key through the DeviceIdentity singleton rather than the static field.
        DeviceIdentity identity = DeviceIdentity.getInstance();
        return identity.config.uuid;
    }

    final void reset() {
        // Default failure state; ResponseTask calls this again before reading a reply, so success
        // stays false and status 9 until status 0 is read.
        this.errorMessage = "通信に失敗しました";
        this.success = false;
        this.status = 9;
        this.pending = false;
    }

    protected final void requestGet(String url) {
        // GET requests are sent unsigned.
        send(0, url, null, false);
    }

    protected final void requestPost(String url, Map parameters) {
        // POST requests are always signed and always carry the version parameter.
        send(1, url, parameters, true);
    }

    /**
     * リクエストの結果を取得する。
     */
    @Override
    public final void onResponse(HttpResponse response, InputStream result, RequestException exception) {
        pending = false;

        // Kept for ResponseTask, which marks the request failed when this is non-null.
        requestException = exception;

        // データを取得する。
        String content = DigestUtils.readToString(result, "UTF-8");

        String text;
        // URLデコード
        try {
            // A body that is URL-encoded as a whole (it does not start with '{') is decoded before
            // parsing; plain JSON is kept as sent, so its '%' and '+' stay as they are. Carriage
            // returns are removed for parsing.
            if (!content.trim().startsWith("{")) {
                content = URLDecoder.decode(content, "UTF-8");
            }
            // 改行
            text = content.replace("\r", "");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape is parsed as it came, so the reply is still posted.
            text = content;
        }

        // JSON
        JSONObject json = null;
        try {
            // The text is parsed as it is first, then again with newlines removed; if both fail
            // json stays null, which ResponseTask treats as a failed reply.
            json = new JSONObject(text);
        } catch (JSONException e) {
            try {
                json = new JSONObject(text.replace("\n", ""));
            } catch (JSONException e1) {
            }
        }

        // The task carries the parsed JSON, the response for its headers, and the body for the
        // signature check.
        ResponseTask task = new ResponseTask(this);
        task.json = json;
        task.response = response;
        // The body as parsed (decoded if it came encoded), with carriage returns kept, is what the
        // reply signature is checked against.
        task.body = content;
        // Needs the Handler made by init; the rest of the handling runs when the main thread takes
        // this task.
        handler.post(task);
    }

    /**
     * 結果セットを解析する。
     */
    protected abstract boolean parseResponse(JSONObject json);

    protected final boolean checkResult(JSONObject json) {
        // onFailure gets the JSON here, so subclasses can tell a parsed error reply (non-null
        // json) from a missing or rejected one (null json).
        if (!success) {
            onFailure(json);
        }

        return success;
    }

    /**
     * Returns once the request is handed off; the result arrives later through onResponse and the
     * subclass callbacks.
     */
    public final void execute() throws ApiException {
        // 実行
        reset();

        try {
            // Any exception from building, such as a call before init, is wrapped in an
            // ApiException with the original as its cause.
            buildRequest();
        } catch (Exception e) {
            ApiException apiException = new ApiException(this);
            apiException.initCause(e);
            throw apiException;
        }
    }

    /**
     * Subclasses assemble parameters here and end by calling requestGet or requestPost.
     */
    protected abstract void buildRequest();

    /**
     * 失敗時に呼び出される。
     */
    protected abstract void onFailure(JSONObject json);


    /**
     * API ライブラリを初期化する。
     * @param context コンテキスト
     */
    public static void init(Activity context, String userAgent, String appName, String eventId, String androidKey, String uuidKey) throws Exception {
        // identity is set first because verifyBuildNumber loads resources through its class and
        // the later steps read it.
        identity = DeviceIdentity.init(new AppConfig(context, userAgent, appName, eventId, androidKey, uuidKey));
        // The library resource is checked first, then the app's assets. This check throws only if
        // neither file exists, while a file holding the wrong number throws inside
        // verifyBuildNumber.
        if (!verifyBuildNumber("/net/ixvatro/sqmk/android/lib/res/ct.inf") && !verifyBuildNumber("/assets/ct.inf")) {
            String message = "Not specified buildno. Please set correct 'ct.inf' in /assets/ct.inf";
            Log.e(LOG_TAG, message);
            throw new Exception(message);
        }

        appVersion = String.format("%s.%d", "EX.1.0.5", Long.valueOf(BUILD_NUMBER));
        versionParam = String.format("%s=%s", EncodedStrings.encodedText16, appVersion);

        brkSession = readBrkSession();

        // Must be set before the UI-thread task runs, because InitHandlerTask reads it; until that
        // task runs, handler is null.
        ApiRequest.activity = context;

        context.runOnUiThread(new InitHandlerTask());
    }

    private static boolean verifyBuildNumber(String path) throws Exception {
        // Returns false only when the resource is missing; otherwise the file must hold exactly
        // the digits of BUILD_NUMBER, so a trailing newline or space makes it throw.
        InputStream is = identity.getClass().getResourceAsStream(path);
        if (is != null) {
            String content = DigestUtils.readToString(is, "ISO-8859-1");
            if (!content.equals(Long.toString(BUILD_NUMBER))) {
                String message = "Unmatch Lib Buildno. Please set correct 'ct.inf' in " + path;
                Log.e(LOG_TAG, message);
                throw new Exception(message);
            }
            return true;
        }

        return false;
    }

    /**
     * コンテキストを取得する。
     */
    public static Context getContext() {
        return identity.context;
    }

    /**
     * API の URL を取得する。
     */
    public static String getApiUrl() {
        // Endpoint URL with no path or query parameters.
        return UrlBuilder.buildUri(UrlBuilder.API_CC, null, null);
    }

    /**
     * SDK への参照を取得する。
     */
    public static DeviceIdentity getSdk() {
        return identity;
    }

    private static String readBrkSession() {
        String session = null;

        try {
            // Opens another installed package's context; if that package is absent or its
            // preferences cannot be read, the exception is swallowed and null is returned.
            Context context = identity.context.createPackageContext("com.ixvatro.internal.sqmkbrkapp",
                    Context.CONTEXT_RESTRICTED);
            SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            // If the preferences exist but lack the key, a fixed default string is returned, so a
            // session header is still sent.
            session = settings.getString("brksession", "00000000000000000000000000000000");
        } catch (Exception e) {
        }

        return session;
    }

}
