package net.ixvatro.sqmk.android.lib.api;

/**
 * アイテム リスト リクエストのコールバック
 */
public interface ItemListCallback {

    /**
     * アイテムリスト イベント コールバック
     * @param sender
     */
    void onLoaded(ItemListRequest sender);

}
