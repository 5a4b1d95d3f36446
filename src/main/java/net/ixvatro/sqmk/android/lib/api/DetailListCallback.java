package net.ixvatro.sqmk.android.lib.api;

/**
 * 詳細リストリクエストのコールバック
 */
public interface DetailListCallback {

    /**
     * 詳細リストイベントコールバック
     * @param sender
     */
    void onLoaded(DetailListRequest sender);

}
