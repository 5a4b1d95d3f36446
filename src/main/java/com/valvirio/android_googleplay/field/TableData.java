/*
 * Groups a count with id, offset, blob, name, size and value arrays. The constructor sets the
 * count to zero and every array to null, and nothing here fills them.
 */
package com.valvirio.android_googleplay.field;

final class TableData {
    private int count;
    private int[] ids;
    private int[] offsets;
    private byte[][] blobs;
    private String[] names;
    private int[] sizes;
    private int[] values;

    public TableData() {
        count = 0;
        ids = null;
        offsets = null;
        blobs = null;
        names = null;
        sizes = null;
        values = null;
    }
}
