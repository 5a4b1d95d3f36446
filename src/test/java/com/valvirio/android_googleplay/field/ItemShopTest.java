package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.InputState;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The item shop, entered from its patch on map 0 (opcode 44, byte 2, tools/mkfield.py) with the
 * stock of ItemShop.bin (tools/mkshop.py): items 0 and 1 of category 9.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemShopTest extends FieldFacility {

    private static final int CANCEL = 21, LEFT = 16, UP = 17, DOWN = 19;
    private static final int HERB = BitUtil.makeId(9, 0), ANTIDOTE = BitUtil.makeId(9, 1);

    @Before
    public void stock() throws Exception {
        // the field as FieldFacility sets it up, with one monster
        ActorRegistry.party[0] = new MonsterEntry();
        ActorRegistry.partyCount = 1;
        // The program's item table (Item.bin): in category 9 a medicinal herb of price 8 and an
        // antidote of price 10. The bag holds one herb.
        BitUtil.addCount(HERB, 1);
    }

    @After
    public void restock() throws Exception {
        BitUtil.resetCount(HERB);
        BitUtil.resetCount(ANTIDOTE);
        PartyData.gold = 0;
        BattleCommands.release();
    }

    /** A key's frame, then an empty one. */
    private void key(int button) {
        tick(button);
        tick();
    }

    /** Holds button (a direction) until done, at most 60 frames. */
    private void walk(int button, BooleanSupplier done) {
        InputState.press(button);
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            tick();
        }
        InputState.release(button);
        tick();
    }

    private static int playerX() {
        try {
            java.lang.reflect.Field f = FieldMap.class.getDeclaredField("actorStates");
            f.setAccessible(true);
            return ((int[][]) f.get(null))[0][2];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void buyingCostsThePriceSellingPaysHalfAndTooLittleGoldIsRefused() {
        PartyData.gold = 15;
        // from half-cell (10, 13) left to cell column 3 (half-cell 6), then up onto the patch at cell (3, 2)
        walk(LEFT, () -> playerX() <= 6);
        walk(UP, () -> BattleCommands.findWindow(900) >= 0);
        assertTrue(BattleCommands.findWindow(900) >= 0);
        // Buy: the list's second row, the antidote, one of them, yes
        key(OK);
        assertEquals(2, ItemStock.getListSize());
        key(DOWN);
        key(OK);
        key(OK);
        key(OK);
        assertEquals(5, PartyData.gold);
        assertEquals(1, BitUtil.getCount(ANTIDOTE));
        // the thanks stands over the list's question, alone: where the question's longer text
        // ("What would you like to buy?") would show through, its box is as bare as above its lines
        assertEquals(frame.getPixel(384, 376), frame.getPixel(384, 386));
        key(OK);
        // another antidote: 5 gold is too little, the shop says so and nothing changes
        key(OK);
        assertTrue(BattleCommands.findWindow(914) >= 0);
        key(OK);
        // back on the list, whose Back (label 3) a touch player leaves it by
        assertEquals(3, com.valvirio.android_googleplay.dqmw.Util.leftLabel);
        assertEquals(5, PartyData.gold);
        assertEquals(1, BitUtil.getCount(ANTIDOTE));
        // Sell: back to the mode menu, its second row; the bag's category 9 is herb, antidote
        key(CANCEL);
        key(DOWN);
        key(OK);
        assertEquals(2, ItemStock.getListSize());
        key(DOWN);
        key(OK);
        key(OK);
        key(OK);
        assertEquals(10, PartyData.gold);
        assertEquals(0, BitUtil.getCount(ANTIDOTE));
        assertEquals(1, BitUtil.getCount(HERB));
        // the sold-out antidote leaves the list; the cursor falls back onto the herb
        assertEquals(1, ItemStock.getListSize());
        assertEquals(0, ItemStock.getPosition());
        // the thanks, then back twice leaves the shop for the field
        key(OK);
        key(CANCEL);
        key(CANCEL);
        assertFalse(BattleCommands.isActive());
    }
}
