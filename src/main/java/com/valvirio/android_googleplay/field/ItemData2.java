/*
 * One info record filled by TextInfo.load: an item id plus parallel arrays of entry types and
 * values.
 */
package com.valvirio.android_googleplay.field;

final class ItemData2
{
    // creator
    private ItemData2()
    {
    }

    ItemData2( byte unused )
    {
        this();
    }

    // attributes
    public int itemId;
    public int entryCount;
    public int entryTypes[];
    public int entryValues[][];
};
