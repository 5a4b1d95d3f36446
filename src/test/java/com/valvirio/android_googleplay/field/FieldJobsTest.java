package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.InputState;
import com.valvirio.android_googleplay.dqmw.Unit;
import com.valvirio.android_googleplay.dqmw.Util;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The field's jobs no other test walks into: the warehouse (44/9), a party member's talk (44/10)
 * and the field widget (chapter 30), and the time check (opcode 69 on map 0's bottom row,
 * tools/mkfield.py).
 */
@RunWith(RobolectricTestRunner.class)
public class FieldJobsTest extends FieldFacility {

    private static final int DOWN = 8, HERB = BitUtil.makeId(9, 0);

    @After
    public void emptyBags() {
        BitUtil.resetCount(HERB);
        BitUtil.store(HERB, -BitUtil.getStoredCount(HERB));
    }

    /** The field's chapter (sub-scene), 0 on the field itself. */
    static int chapter() throws Exception {
        return (int) FieldEventTest.get("chapter");
    }

    /** Walks down from half-cell (36, 22) onto the time check's patch and lets its flow end. */
    void stepOnTimeCheck() throws Exception {
        FieldEventTest.place(36, 22);
        InputState.press(DOWN);
        for (int i = 0; i < 12 && chapter() == 0; i++) {
            tick();
        }
        InputState.release(DOWN);
        assertTrue(chapter() != 0);
        for (int i = 0; i < 200 && chapter() != 0; i++) {
            host.idle(20);
            tick();
        }
        assertEquals(0, chapter());
    }

    @Test
    public void theWarehouseGivesAStoredItemBackUnlessTheBagIsFull() throws Exception {
        // the program's item table (Item.bin): two of category 9's herbs are stored, the bag is full
        BitUtil.load(ActorRegistry.loadFile("Item.bin"));
        BitUtil.store(HERB, 2);
        BitUtil.addCount(HERB, 999);
        enterFacility(9);
        assertTrue(BattleCommands.findWindow(1202) >= 0);
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(1224) >= 0);
        tick(OK);
        tick();
        // with room in the bag: the herb, yes (the question opens on no)
        BitUtil.addCount(HERB, -990);
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(1203) >= 0);
        tick(UP);
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(1223) >= 0);
        assertEquals(10, BitUtil.getCount(HERB));
        assertEquals(1, BitUtil.getStoredCount(HERB));
        assertEquals(13, chapter());
    }

    @Test
    public void aPartyMemberTalksThenTheFieldWidgetsMessageHoldsTheFieldUntilRead() throws Exception {
        // the patch's object names member 1 (its byte 21) of the units the field shows
        Unit member = new Unit();
        member.messageData = "950\tWell met!".getBytes(StandardCharsets.UTF_8);
        member.nameIndex = 4;
        Util.getUnits()[1] = member;
        // flag 94 up: the widget shows its message when its texts load again after the talk
        FieldMap.checkOption(0, 94, 1);
        enterFacility(10);
        assertEquals(11, chapter());
        assertTrue(BattleCommands.findWindow(950) >= 0);
        assertEquals("Well met!", BattleCommands.getMessage(950));
        assertEquals(4, BattleCommands.params[0]);
        tick(OK);
        for (int i = 0; i < 10 && chapter() != 30; i++) {
            tick();
        }
        FieldMap.checkOption(0, 94, 0);
        assertEquals(30, chapter());
        assertTrue(BattleCommands.findWindow(1450) >= 0);
        tick(OK);
        tick();
        assertEquals(0, chapter());
    }

    @Test
    public void theTimeCheckTakesTheServersDay() throws Exception {
        int today = Util.toDays(Integer.parseInt(ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).toLocalDate().toString().replace("-", "")));
        // opcode 69: a new day gives three daily tries again
        PartyData.lastDate = today - 1;
        PartyData.dailyCount = 0;
        stepOnTimeCheck();
        assertTrue(server.game.received.containsKey("gettime"));
        assertEquals(today, PartyData.lastDate);
        assertEquals(3, PartyData.dailyCount);
    }
}
