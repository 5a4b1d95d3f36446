package net.ixvatro.sqmk.android.lib.api;

/**
 * One entry of the detail list. Numbers are -1 when the server leaves them out.
 */
public final class DetailInfo {

    public String title;

    /** サブ タイトル */
    public String subtitle;

    public int priority;

    public int count;

    public String body;

    public String note;

    public String linkUrl;

    public String imageUrl;

    public String detail;

    /**
     * Read by the game (1 to 5, 9, 10). DetailListRequest does not parse it, so it stays 0.
     */
    public int category;

    final DetailListRequest owner;

    public DetailInfo(DetailListRequest owner) {
        this.owner = owner;
    }
}
