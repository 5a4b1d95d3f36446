/*
 * Holds one purchase from the service: the JSON and signature are kept as given, and some fields
 * are parsed from the JSON once. A missing field takes its opt default, an empty string or 0, so
 * only malformed JSON throws JSONException.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseData {
	public String itemType;
	public String json;
	public String signature;
	private String orderId;
	private String packageName;
	public String sku;
	private long purchaseTime;
	int purchaseState;
	public String purchaseToken;
	String payload;
	/**
	 * The only field changed after construction, set by PurchaseFlow once a purchase is verified.
	 */
	public boolean consumed;

	public PurchaseData(String type, String json, String signature) throws JSONException {
		consumed = false;
		this.itemType = type;
		this.json = json;
		this.signature = signature;
		JSONObject o = new JSONObject(this.json);
		orderId = o.optString(StringDecoder.decodeString("F2452946766746"));
		packageName = o.optString(StringDecoder.decodeString("013B175E1D576666664666"));
		sku = o.optString(StringDecoder.decodeString("02F453494776676746"));
		purchaseTime = o.optLong(StringDecoder.decodeString("0523813549D5777666765666"));
		purchaseState = o.optInt(StringDecoder.decodeString("05238135341457776667657676"));
		purchaseToken = o.optString(StringDecoder.decodeString("4565CF052019CF146676667675676666"));
		// Uses the first key's value, or the second key's value when the first is absent.
		payload = o.optString(StringDecoder.decodeString("4FB5E76666"), o.optString(StringDecoder.decodeString("052381354FB5E7776667656666")));
	}


}
