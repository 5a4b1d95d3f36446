package net.ixvatro.sqmk.android.lib.api;

/**
 * ステータスイベントレスポンダ
 * @see ApiStatusRequest
 */
public interface StatusCallback {

    /**
     * ステータス イベント コールバック
     * @param sender
     * @param exception
     */
    void onError(ApiStatusRequest sender, Exception exception);
}
