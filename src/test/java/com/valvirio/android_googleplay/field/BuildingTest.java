package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The builder (field opcode 44, sub-code 3): a building's next level for its gold. */
@RunWith(RobolectricTestRunner.class)
public class BuildingTest extends FieldFacility {

    @Test
    public void tooLittleGoldIsToldThenTheUpgradeTakesTheGold() throws Exception {
        // the program's building table (Building.bin): the first building (slot 0) has three
        // levels, no materials, and level 1 costs 500 gold
        PartyData.statusFlags[0] = 0;
        PartyData.gold = 300;
        enterFacility(3);
        assertTrue(BattleCommands.findWindow(1301) >= 0);
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(1324) >= 0);
        tick(OK);
        tick();
        PartyData.gold = 800;
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(1303) >= 0);
        tick(OK);
        tick();
        assertEquals(1, PartyData.statusFlags[0]);
        assertEquals(300, PartyData.gold);
        assertTrue(BattleCommands.findWindow(1327) >= 0);
        // the list: each building's name, level and next level's gold, the first one level up
        assertEquals("牧舎  Lv 1  1000 G|魔物預かり所  Lv 0  500 G|素材倉庫  Lv 0  500 G", String.join("|", rows(1301)));
    }
}
