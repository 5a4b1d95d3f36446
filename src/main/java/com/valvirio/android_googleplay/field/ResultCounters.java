package com.valvirio.android_googleplay.field;

import java.util.Arrays;

/**
 * Amounts summed per action kind (ActionEntry.kind 0 to 7), each indexed by the entry's 0-based
 * index. ResultTextBuilder fills one per tile, and MapData adds them up per slot; the sizes below
 * must match MapData.updateLayerStats' loop bounds.
 */
final class ResultCounters {
    /** Kind 0: the six stats. */
    public int[] kind0 = new int[6];
    /** Kinds 1 and 3 always add into slot 0. */
    public int[] kind1 = new int[1];
    /** Kind 2: stage-ups of the 20 two-bit flags. */
    public int[] kind2 = new int[20];
    /** Kind 3: stage-ups of the level, read by MapData.getLayerValueD. */
    public int[] kind3 = new int[1];
    /** Kind 4: per equipment category (MapData.EQUIPMENT_TYPE_NAMES). */
    public int[] kind4 = new int[20];
    /** Kind 5: power per item id. */
    public int[] kind5 = new int[256];
    /** Kind 6: MP cost cut per item id. */
    public int[] kind6 = new int[256];
    /** Kind 7: attack per monster family (MapData.FAMILY_NAMES). */
    public int[] kind7 = new int[11];

    public ResultCounters() {}

    public final void clear() {
        Arrays.fill(kind0, 0);
        Arrays.fill(kind1, 0);
        Arrays.fill(kind2, 0);
        Arrays.fill(kind3, 0);
        Arrays.fill(kind4, 0);
        Arrays.fill(kind5, 0);
        Arrays.fill(kind6, 0);
        Arrays.fill(kind7, 0);
    }
}
