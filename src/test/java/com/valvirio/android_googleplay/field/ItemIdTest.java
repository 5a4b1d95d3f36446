package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Item ids packed, numbered and counted, and the shop's sell list built from the counts. */
public class ItemIdTest {

    @After
    public void emptyCategories() {
        BitUtil.groupSizes[0] = 0;
        BitUtil.groupSizes[1] = 0;
        BitUtil.groupSizes[2] = 0;
    }

    @Test
    public void idsPackCategoryAndNumber() {
        int id = BitUtil.makeId(90, 2);
        assertEquals(0x5A02, id);
        assertEquals(90, BitUtil.categoryOf(id));
        assertEquals(2, BitUtil.getLow(id));
        // A tile that matches nothing is 65535, category and number 255.
        assertEquals(65535, BitUtil.makeId(255, 255));
    }

    @Test
    public void flatNumbersFollowTheCategorySizes() {
        BitUtil.groupSizes[0] = 3;
        BitUtil.groupSizes[1] = 4;
        BitUtil.groupSizes[2] = 2;
        assertEquals(7, BitUtil.toBaseIndex(2));
        assertEquals(5, BitUtil.indexOf(BitUtil.makeId(1, 2)));
        assertEquals(9, BitUtil.count());
        BitUtil.register(BitUtil.makeId(2, 1));
        assertEquals(true, BitUtil.isDiscovered(BitUtil.makeId(2, 1)));
        assertEquals(false, BitUtil.isDiscovered(BitUtil.makeId(2, 0)));
    }

    @Test
    public void countsAndTheSellList() {
        BitUtil.groupSizes[1] = 4;
        int potion = BitUtil.makeId(1, 0);
        int herb = BitUtil.makeId(1, 3);
        int kinds = BitUtil.kindCount();
        BitUtil.addCount(potion, 5);
        BitUtil.addCount(herb, 2);
        BitUtil.store(herb, 7);
        BitUtil.addCount(potion, -5);
        assertEquals(0, BitUtil.getCount(potion));
        assertEquals(9, BitUtil.getCount(herb) + BitUtil.getStoredCount(herb));
        // Only herb is still held, so it takes the one bag slot and is the only item to sell.
        assertEquals(kinds + 1, BitUtil.kindCount());
        ItemStock.buildCategoryList(1);
        assertEquals(1, ItemStock.getListSize());
        assertEquals(herb, ItemStock.getItemId(0));
        BitUtil.resetCount(herb);
        BitUtil.store(herb, -7);
    }
}
