/*
 * Key and value pair read from one status reply entry; either field is null when its key is
 * missing or holds JSON null.
 */
package net.ixvatro.sqmk.android.lib.api;

import org.json.JSONObject;

import net.ixvatro.sqmk.android.lib.messages.EncodedStrings;

final public class NamedValue {

    public String key;
    public String value;

    public NamedValue(JSONObject jsonObject) {
        this.key = ApiStatusRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText72);
        this.value = ApiStatusRequest.getStringOrNull(jsonObject, EncodedStrings.encodedText73);
    }

}
