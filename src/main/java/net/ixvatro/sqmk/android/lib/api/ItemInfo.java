/*
 * Plain data holder for one list entry, filled field by field by ItemListRequest.parseResponse,
 * which leaves numbers at -1 and dates null when absent.
 */
package net.ixvatro.sqmk.android.lib.api;

import java.util.Date;

public final class ItemInfo {

    public String title;

    /** サブ タイトル */
    public String subtitle;

    public int priority;

    public int count;

    public int status;

    public Date startDate;

    public Date endDate;

    public String label;

    public String detail;

    public String imageUrl;

    final ItemListRequest owner;

    public ItemInfo(ItemListRequest owner) {
        this.owner = owner;
    }
}
