/*
 * Finishes a reply on the main thread. It resets the owner to a failure state, then reads the
 * status code and server message and picks an error text per code. Next it decides whether the
 * reply is verified: signed requests need a reply header matching a digest of the request id, the
 * body and the second half of the signing key. Verified replies go to parseResponse and then to
 * checkResult or onFailure; unverified ones go to onFailure with null JSON.
 */
package net.ixvatro.sqmk.android.lib.api;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import net.ixvatro.sqmk.android.lib.messages.EncodedStrings;
import net.ixvatro.sqmk.android.lib.messages.UrlBuilder;
import net.ixvatro.sqmk.android.lib.utils.DigestUtils;

final class ResponseTask implements Runnable {

    /**
     * Parsed reply, or null when the body could not be parsed as JSON.
     */
    public JSONObject json;

    public HttpResponse response;
    /**
     * Body as kept by onResponse, used unchanged in the signature salt.
     */
    public String body;

    final ApiRequest owner;

    ResponseTask(ApiRequest owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Every reply starts from the failure state, so only status 0 below sets success.
        owner.reset();

        // ステータスを取得する。
        if (json != null) {
            try {
                // A missing or non-integer status throws JSONException and is handled as an
                // invalid reply.
                owner.status = json.getInt(EncodedStrings.encodedText26);

                // サーバのレスポンスを取得する。
                owner.serverMessage = ApiRequest.getStringOrNull(json, EncodedStrings.encodedText50);

                // ステータスコードごとに、エラーメッセージを決定する。
                switch (owner.status) {
                case -1:
                    owner.errorMessage = "エラーです";
                    break;
                case 0:
                    owner.success = true;
                    owner.errorMessage = "";
                    break;
                // The server's text is preferred; the fixed text is used only when the reply has
                // no message.
                case 6:
                    owner.errorMessage = owner.serverMessage;
                    if (owner.errorMessage == null) {
                        owner.errorMessage = "メンテナンス中です\nしばらくしてからもう一度お試しください";
                    }
                    break;
                case 9:
                    owner.errorMessage = "API エラーです";
                    break;
                case 10:
                    owner.errorMessage = "セッションエラーです";
                    break;
                // Other codes keep the generic message set by reset.
                default:
                    break;
                }
            } catch (JSONException e) {

                // 不正なレスポンスの場合。
                owner.errorMessage = "不正な戻り値です";
                owner.success = false;
                owner.status = 9;
            }
        }

        // Even a status 0 reply counts as failed when a transport exception was reported.
        if (owner.requestException != null) {
            // 通信エラーなどの場合。
            owner.success = false;
        }

        // When json was null, status is still 9 from reset, so such a reply that fails
        // verification takes the status != 0 branch below.
        boolean verified = false;

        if (!owner.signed) {
            verified = true;
        } else if (response != null) {
            Header[] header = response.getHeaders(UrlBuilder.encodedValue20);
            // Without this header, verified stays false.
            if (header.length > 0) {
                String sign = header[0].getValue();

                String signKey = ApiRequest.getSigningKey();
                // Replies are checked with the second half of the key: for "abcdef" that is "def",
                // while requests were signed with "abc".
                signKey = signKey.substring(signKey.length() / 2);

                // For example, id "r1" with body "{}" gives "r1|{}|def".
                String salt = String.format("%s|%s|%s", owner.requestId, body, signKey);

                verified = sign.equals(DigestUtils.sha256Hex(salt));
                if (!verified) {
                    // A second digest form is accepted when the first does not match.
                    verified = sign.equals(DigestUtils.sha256ShiftJis(salt));
                }
            }
        }

        if (verified) {
            // サブクラスのパースを呼出し、結果を判定する。パースに失敗したら、onFailure を呼ぶ。
            if (owner.parseResponse(json)) {
                owner.checkResult(json);
            } else {
                owner.onFailure(json);
            }
        } else if (owner.status != 0) {
            // 署名のないエラー応答は、内容を解析せずに失敗として扱う。
            owner.success = false;
            owner.onFailure(null);
        } else {
            // 不正なレスポンス
            owner.success = false;
            // An unverified reply that claims success is marked invalid with status 9.
            owner.status = 9;
            owner.errorMessage = "不正な戻り値です";
            owner.onFailure(null);
        }
    }
}
