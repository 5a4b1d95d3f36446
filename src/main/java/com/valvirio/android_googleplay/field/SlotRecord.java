/*
 * A plain holder of two strings and seven byte fields, with no behavior.
 */
package com.valvirio.android_googleplay.field;

final class SlotRecord {
    String name;
    String text;
    byte kind;
    byte sub;
    byte slot;
    byte rank;
    byte level;
    byte attr;
    byte count;
}
