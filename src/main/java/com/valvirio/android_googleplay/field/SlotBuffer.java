/*
 * Holds a one-entry buffer of two int values and a flag, plus two strings; the constructor sizes
 * it to one entry and clears entry 0.
 */
package com.valvirio.android_googleplay.field;

final class SlotBuffer {
    int capacity;
    int[] firstValues;
    int[] secondValues;
    boolean[] flags;
    int index;
    String primaryText;
    String secondaryText;

    public SlotBuffer() {
        if (this.index != 1) {
            this.index = 1;
        }
        this.primaryText = "";
        resize();
        this.firstValues[0] = 0;
        this.secondValues[0] = 0;
        this.flags[0] = false;
        this.secondaryText = "";
    }

    /**
     * The target capacity is fixed at 1. A new buffer starts at capacity 0, so the copy loop has
     * nothing to copy, and a second call changes nothing.
     */
    private void resize() {
        int oldCapacity;
        int[] oldFirst;
        int[] oldSecond;
        boolean[] oldFlags;

        if (this.capacity != 1) {
            oldCapacity = this.capacity;
            oldFirst = this.firstValues;
            oldSecond = this.secondValues;
            oldFlags = this.flags;
            this.capacity = 1;
            if (this.capacity > 0) {
                this.firstValues = new int[this.capacity];
                this.secondValues = new int[this.capacity];
                this.flags = new boolean[this.capacity];
                for (int i = 0; i < oldCapacity; i++) {
                    this.firstValues[i] = oldFirst[i];
                    this.secondValues[i] = oldSecond[i];
                    this.flags[i] = oldFlags[i];
                }
            }
        }
    }
}
