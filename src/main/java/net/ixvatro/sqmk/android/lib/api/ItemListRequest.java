/*
 * Item list request. buildRequest sends an unsigned GET with the device parameters (without
 * identity keys), a page number and a fixed flag. parseResponse turns the reply's array into
 * ItemInfo objects in items. For each reply ResponseTask handles, the ItemListCallback is told
 * once: from parseResponse when JSON was parsed, or from onFailure when it was not.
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
 * アイテムリストのリクエスト。
 */
public class ItemListRequest
extends
    ApiRequest
{

    /** コールバック */
    private ItemListCallback listener;

    /** アイテムリスト */
    public List items = new ArrayList();

    /**
     * Sent as a decimal string, so 0 becomes "0".
     */
    private int pageNumber = 0;

    /**
     * コンストラクタ
     * @param listener リスナ
     */
    public ItemListRequest(ItemListCallback listener) {
        this.listener = listener;
    }

    @Override
    protected final boolean parseResponse(JSONObject json) {
        boolean result = false;

        items.clear();
        if (json != null) {
            result = true;

            try {
                // A missing array leaves items empty, yet the callback below still runs.
                JSONArray jsonArray = json.getJSONArray(EncodedStrings.encodedText75);
                for (int index = 0; index < jsonArray.length(); index++) {
                    try {
                        // Each entry gets this request as owner; an entry whose object cannot be
                        // read is skipped and the others are kept.
                        ItemInfo itemInfo = new ItemInfo(this);
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        itemInfo.title = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText77);
                        itemInfo.subtitle = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText78);
                        // Numbers fall back to -1 and dates to null when absent or unparseable.
                        itemInfo.priority = ApiRequest.getIntOrDefault(jsonObject, EncodedStrings.encodedText54);
                        itemInfo.count = ApiRequest.getIntOrDefault(jsonObject, EncodedStrings.encodedText87);
                        itemInfo.status = ApiRequest.getIntOrDefault(jsonObject, EncodedStrings.encodedText88);
                        itemInfo.startDate = ApiRequest.getDate(jsonObject, EncodedStrings.encodedText89);
                        itemInfo.endDate = ApiRequest.getDate(jsonObject, EncodedStrings.encodedText90);
                        itemInfo.label = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText91);
                        itemInfo.detail = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText92);
                        itemInfo.imageUrl = ApiRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText93);
                        items.add(itemInfo);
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
        // false keeps the identity keys out of this request.
        HashMap params = ApiRequest.buildDeviceParams(false);
        params.put(EncodedStrings.encodedText22, String.valueOf(pageNumber));
        params.put(EncodedStrings.encodedText18, EncodedStrings.encodedText23);
        String url = UrlBuilder.buildUri(UrlBuilder.API_CC, buildParamList(UrlBuilder.encodedValue09), params);
        // Unsigned GET, so the reply is accepted without a signature check.
        requestGet(url);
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
