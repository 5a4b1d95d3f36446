/*
 * Keeps a resizable array of UrlBase64Decoder entries and reads each entry's title by index.
 */
package com.valvirio.android_googleplay.field;

final class EntryList {
    int size;
    UrlBase64Decoder[] entries;

    public EntryList() {
        setSize(0);
    }

    /**
     * Reallocates to exactly size slots and copies the first min(old, new) entries, so going from
     * 3 to 5 keeps three and leaves two null; a size of zero keeps the previous array.
     */
    public final void setSize(int size) {
        UrlBase64Decoder[] oldEntries;
        int oldSize;

        if (this.size != size) {
            oldSize = this.size;
            oldEntries = this.entries;
            this.size = size;
            if (this.size > 0) {
                this.entries = new UrlBase64Decoder[this.size];
                if (this.size < oldSize) {
                    oldSize = this.size;
                }
                for (int i = 0; i < oldSize; i++) {
                    this.entries[i] = oldEntries[i];
                }
            }
        }
    }

    public final String getLabel(int i) {
        return this.entries[i].title;
    }
}
