/*
 * Mutable record of one queued cell request and its outcome.
 */
package com.valvirio.android_googleplay.field;

final class QueueEntry {
    public int rowIndex;
    public int colIndex;
    public int amount;
    public int state;
    public int extra;
    public int moved;
}
