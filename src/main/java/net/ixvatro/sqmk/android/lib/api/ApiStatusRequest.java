/*
 * Status request. buildRequest sends an unsigned GET with the device parameters, including
 * identity keys, plus the app id and a fixed flag. parseResponse then fills the message, error
 * title and detail, appStatus and a list of NamedValue pairs from the parsed reply. The
 * StatusCallback gets onError with null after a parsed reply, or with the transport exception,
 * which may be null, when the reply is missing or rejected.
 */
package net.ixvatro.sqmk.android.lib.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.ixvatro.sqmk.android.lib.messages.EncodedStrings;
import net.ixvatro.sqmk.android.lib.messages.UrlBuilder;

/**
 * API ステータスリクエスト
 */
public class ApiStatusRequest
extends
    ApiRequest
{

    /**
     * Public mutable codes compared against appStatus; STATUS_ERROR is set here only when the
     * reply is missing or rejected.
     */
    public static int STATUS_OK = 0;
    public static int STATUS_ERROR = -1;
    public static int STATUS_2503 = 2503;
    public static int STATUS_2504 = 2504;
    public static int STATUS_2505 = 2505;
    public static int STATUS_2506 = 2506;
    public static int STATUS_2507 = 2507;
    public static int STATUS_2508 = 2508;
    public static int STATUS_2509 = 2509;
    public static int STATUS_UNKNOWN = 9000;

    /**
     * Filled from the reply; a missing or non-numeric value becomes STATUS_OK, and so does a
     * server value of -1, since it equals getIntOrDefault's fallback.
     */
    public int appStatus;

    public String errorTitle;
    public String errorDetail;

    public String message;
    private String requestUrl;

    private String appId;

    private StatusCallback errorListener;

    /**
     * NamedValue entries from the reply; cleared when a request is built, at each parse and in
     * onFailure.
     */
    public List pairs;

    /**
     * コンストラクタ
     * @param id ID
     * @param callback コールバック
     */
    public ApiStatusRequest(String id, StatusCallback callback) {
        this.appId = id;
        this.errorListener = callback;

        pairs = new ArrayList();
    }

    private void notifyError(Exception exception) {
        // A null callback is allowed; the notice is then dropped.
        if (errorListener != null) {
            errorListener.onError(this, exception);
        }
    }

    @Override
    protected final boolean parseResponse(JSONObject json) {
        boolean result = false;

        pairs.clear();

        if (json != null) {
            result = true;

            message = ApiStatusRequest.getStringOrNull(json, EncodedStrings.encodedText50);
            requestUrl = ApiStatusRequest.getStringOrNull(json, EncodedStrings.encodedText28);
            errorTitle = ApiStatusRequest.getStringOrNull(json, EncodedStrings.encodedText70);
            errorDetail = ApiStatusRequest.getStringOrNull(json, EncodedStrings.encodedText71);
            // 値が取得できない場合は STATUS_OK とする
            appStatus = ApiStatusRequest.getIntOrDefault(json, EncodedStrings.encodedText27);
            if (appStatus == -1) {
                appStatus = STATUS_OK;
            }
            try {
                // A missing array leaves pairs empty; an entry that fails to build is skipped
                // while the rest are kept.
                JSONArray jsonArray = json.getJSONArray(EncodedStrings.encodedText69);
                if (jsonArray != null) {
                    for (int index = 0; index < jsonArray.length(); index++) {
                        try {
                            pairs.add(new NamedValue(jsonArray.getJSONObject(index)));
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (JSONException e) {
            }

            // Called with null to report a parsed reply; if the reply's status is not 0,
            // checkResult then calls onFailure, which clears pairs, so the callback must read them
            // now.
            notifyError(null);
        }

        return result;
    }

    @Override
    protected final void buildRequest() {
        pairs.clear();
        // Includes identity keys, unlike ItemListRequest.
        final HashMap params = ApiRequest.buildDeviceParams(true);
        params.put(EncodedStrings.encodedText15, appId);
        params.put(EncodedStrings.encodedText18, EncodedStrings.encodedText23);
        String url = UrlBuilder.buildUri(UrlBuilder.API_CC_APPERR, buildParamList(UrlBuilder.encodedValue06), params);
        // Sent as an unsigned GET, so ResponseTask accepts the reply without checking a signature.
        requestGet(url);
    }

    @Override
    protected final void onFailure(JSONObject json) {
        pairs.clear();
        // Only a missing or rejected reply resets the fields and notifies; a parsed error reply
        // keeps what parseResponse set, apart from pairs.
        if (json == null) {
            message = "通信に失敗しました";
            appStatus = STATUS_ERROR;
            requestUrl = null;
            errorTitle = null;
            errorDetail = null;
            // requestException is null when the failure came from a bad or unverified reply rather
            // than from the transport.
            notifyError(requestException);
        }
    }
}
