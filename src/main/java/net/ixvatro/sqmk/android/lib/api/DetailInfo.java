package net.ixvatro.sqmk.android.lib.api;

/**
 * One entry of the detail list. Numbers are -1 when the server leaves them out.
 */
public final class DetailInfo {

    public String title;

    /** サブ タイトル */
    public String subtitle;

    public int priority;

    public String body;

    public String note;

    public String linkUrl;

    public String imageUrl;

    public String detail;

    /**
     * What the code gave, read by the game (1 to 5, 9, 10); the reply's field after priority.
     */
    public int category;

    final DetailListRequest owner;

    public DetailInfo(DetailListRequest owner) {
        this.owner = owner;
    }
}
