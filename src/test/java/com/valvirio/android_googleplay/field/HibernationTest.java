package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hibernation house (field opcode 44, sub-code 8): the chosen monsters and the warnings. */
@RunWith(RobolectricTestRunner.class)
public class HibernationTest extends FieldFacility {

    @Test
    public void aHighRankMonsterIsWarnedAboutThenHibernatesOnYes() throws Exception {
        // one party monster of rank 7, chosen (no window of this scene chooses: the combine
        // menu's release list does)
        ActorRegistry.party[0] = ActorRegistry.createEntry("Sura", 0, 0);
        ActorRegistry.party[0].character.rank = 7;
        ActorRegistry.partyCount = 1;
        ActorRegistry.toggleStatus(0);
        enterFacility(8);
        assertTrue(BattleCommands.findWindow(500) >= 0);
        tick(OK);
        tick(OK);
        tick();
        assertEquals("Sura", HibernationController.titleText);
        assertTrue(BattleCommands.findWindow(584) >= 0);
        assertTrue(BattleCommands.findWindow(579) >= 0);
        // yes to the warning (it opens on no), then yes to hibernating: the monster leaves
        tick(UP);
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(515) >= 0);
        assertTrue(BattleCommands.findWindow(584) < 0);
        tick(UP);
        tick(OK);
        tick();
        assertEquals(0, ActorRegistry.partyCount);
        assertTrue(BattleCommands.findWindow(500) >= 0);
    }
}
