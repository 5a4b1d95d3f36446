package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hibernation house (field opcode 44, sub-code 8): the chosen monsters and the warnings. */
@RunWith(RobolectricTestRunner.class)
public class HibernationTest extends FieldFacility {

    private static final int CANCEL = 21, DOWN = 19;

    @Test
    public void aChosenHighRankMonsterIsWarnedAboutThenHibernatesOnYes() throws Exception {
        // two party monsters, the second of rank 7
        ActorRegistry.party[0] = ActorRegistry.createEntry("Sura", 0, 0);
        ActorRegistry.party[1] = ActorRegistry.createEntry("Dora", 0, 1);
        ActorRegistry.party[1].character.rank = 7;
        ActorRegistry.partyCount = 2;
        enterFacility(8);
        assertTrue(BattleCommands.findWindow(500) >= 0);
        // Party lists them: Dora is chosen, then back to the house's menu and Hibernate
        chooseSecondAndHibernate(1);
        assertEquals("Dora", HibernationController.titleText);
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
        assertEquals(1, ActorRegistry.partyCount);
        assertEquals("Sura", ActorRegistry.party[0].text);
        assertTrue(BattleCommands.findWindow(500) >= 0);
    }

    @Test
    public void aStoredMonsterIsListedChosenAndHibernated() throws Exception {
        // Storage lists the two stored monsters; the second is chosen and hibernated
        ActorRegistry.party[0] = ActorRegistry.createEntry("Sura", 0, 0);
        ActorRegistry.partyCount = 1;
        ActorRegistry.storage[0] = ActorRegistry.createEntry("Gora", 0, 1);
        ActorRegistry.storage[1] = ActorRegistry.createEntry("Kira", 0, 2);
        ActorRegistry.storageCount = 2;
        enterFacility(8);
        chooseSecondAndHibernate(2);
        assertEquals("Kira", HibernationController.titleText);
        tick(UP);
        tick(OK);
        tick();
        assertEquals(1, ActorRegistry.storageCount);
        assertEquals("Gora", ActorRegistry.storage[0].text);
    }

    /** Opens the house's list at menu row (1 Party, 2 Storage), picks its second row, goes back and picks Hibernate. */
    private void chooseSecondAndHibernate(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            tick(DOWN);
        }
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(501 + row) >= 0);
        tick(DOWN);
        tick(OK);
        tick();
        tick(CANCEL);
        tick();
        for (int i = 0; i < row; i++) {
            tick(UP);
        }
        tick(OK);
        tick();
        tick(OK);
        tick();
    }
}
