/*
 * Detail list request. buildRequest sends a signed POST carrying the client id and name, app tag,
 * version code and a cookie key. parseResponse turns the reply's array into DetailInfo objects in
 * items. For each reply ResponseTask handles, the DetailListCallback is told once: from
 * parseResponse when JSON was parsed, otherwise from onFailure with null JSON.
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
 * Its items list is reused across requests and cleared at each parse and each failure.
 */
public class DetailListRequest
extends
    ApiRequest
{

    /** コールバック */
    private DetailListCallback listener;

    /** アイテムリスト */
    public List items = new ArrayList();

    /**
     * Both values are fixed at construction and sent in the POST body.
     */
    private String clientId;
    private String clientName;

    /**
     * コンストラクタ
     * @param listener リスナ
     */
    public DetailListRequest(String clientId, String clientName, DetailListCallback listener) {
        this.clientId = clientId;
        this.clientName = clientName;
        this.listener = listener;
    }

    @Override
    protected final boolean parseResponse(JSONObject json) {
        boolean result = false;

        items.clear();

        if (json != null) {
            result = true;

            try {
                // If the array key is missing, items stays empty but the callback below still
                // runs.
                JSONArray jsonArray = json.getJSONArray(EncodedStrings.encodedText75);
                for (int index = 0; index < jsonArray.length(); index++) {
                    try {
                        // Each entry gets this request as owner; an entry whose object cannot be
                        // read is skipped and the others are kept.
                        DetailInfo detailInfo = new DetailInfo(this);
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        detailInfo.title = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText77);
                        detailInfo.subtitle = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText79);
                        // priority and category become -1 when absent or not whole numbers; string
                        // fields become null.
                        detailInfo.priority = ApiRequest.getIntOrDefault(jsonObject, EncodedStrings.encodedText54);
                        detailInfo.category = ApiRequest.getIntOrDefault(jsonObject, EncodedStrings.encodedText81);
                        detailInfo.body = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText82);
                        detailInfo.note = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText83);
                        detailInfo.linkUrl = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText84);
                        detailInfo.imageUrl = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText85);
                        detailInfo.detail = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText86);

                        items.add(detailInfo);
                    } catch (JSONException ignored) {
                    }
                }
            } catch (JSONException e) {
            }

            // The callback runs before checkResult; a non-zero status then leads to onFailure
            // clearing items, so the callback should copy what it needs.
            if (listener != null) {
                listener.onLoaded(this);
            }
        }

        return result;
    }

    @Override
    protected final void buildRequest() {
        // Built from scratch rather than with buildDeviceParams, so OS version and model are not
        // sent.
        final HashMap params = new HashMap();
        params.put(EncodedStrings.encodedText19, clientId);
        params.put(EncodedStrings.encodedText20, clientName);
        params.put(EncodedStrings.encodedText07, identity.config.tag);
        params.put(EncodedStrings.encodedText08, identity.getVersionCode());
        params.put(EncodedStrings.encodedText04, identity.cookieKey);

        // No query parameters; all values travel in the signed POST body, which also gains the
        // version and the request id.
        String url = UrlBuilder.buildUri(UrlBuilder.API_CC, buildParamList(UrlBuilder.encodedValue07), null);
        requestPost(url, params);
    }

    @Override
    protected final void onFailure(JSONObject json) {
        items.clear();
        // With non-null JSON the listener already ran in parseResponse, so here it runs only for a
        // missing or rejected reply, with items empty.
        if ((listener != null) && (json == null)) {
            listener.onLoaded(this);
        }
    }

}
