package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameView;
import app.game.InputState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The alchemy pot and the combining altar, entered from the field (tools/mkfield.py's patches of
 * opcode 44 along the top row: cell x 1 alchemy, x 2 combining), with the tables
 * tools/mkrecipes.py writes.
 */
@RunWith(RobolectricTestRunner.class)
public class AlchemyCombineTest extends FieldFacility {

    private static final int MENU = 21, LEFT = 16, RIGHT = 18, UP = 17, DOWN = 8;
    private static final int HERB = BitUtil.makeId(0, 1), POTION = BitUtil.makeId(0, 2);

    @Before
    public void recipes() throws Exception {
        ActorRegistry.party[0] = new MonsterEntry();
        ActorRegistry.partyCount = 1;
        // the program's item table (Item.bin) has category 0's items 0 to 3; no info texts
        TextInfo.load(new byte[4]);
    }

    @After
    public void emptyBag() {
        BitUtil.resetCount(HERB);
        BitUtil.resetCount(POTION);
    }

    /** Walks from the start to the left wall, right by half-cells, then up onto the top row's patch. */
    private void walkTo(int halfCells) {
        InputState.press(LEFT);
        for (int i = 0; i < 40; i++) {
            tick();
        }
        InputState.release(LEFT);
        tick();
        for (int i = 0; i < halfCells; i++) {
            tick(RIGHT);
        }
        InputState.press(UP);
        for (int i = 0; i < 60 && !BattleCommands.isActive(); i++) {
            tick();
        }
        InputState.release(UP);
        tick();
    }

    @Test
    public void alchemyRefusesWithoutMaterialsThenMakesThePotionAndRaisesTheRank() throws Exception {
        PartyData.slotP = 1;
        PartyData.slotQ = 0;
        PartyData.gold = 500;
        walkTo(0);
        assertTrue(BattleCommands.findWindow(200) >= 0);
        // the categories' words, those with no recipe at rank 1 greyed, then all recipes and leave
        assertEquals("Category 1|<CG>Category 2|<CG>Category 3|<CG>Category 4|<CG>Category 5|<CG>Category 6|"
                + "<CG>Category 7|All recipes|Leave", String.join("|", rows(200)));
        // category 0 (the up key held onto the pot may have moved the cursor off it), its first
        // recipe (the potion): no herbs yet
        while (BattleCommands.getCursor(200) != 0) {
            tick(DOWN);
        }
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(201) >= 0);
        // the recipes' results and prices, the potion greyed for want of herbs
        assertEquals("<CG>Potion  50|Herb  10", String.join("|", rows(201)));
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(221) >= 0);
        tick(OK);
        tick();
        BitUtil.addCount(HERB, 3);
        // again with three herbs: how many (one), yes
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(205) >= 0);
        tick(OK);
        tick();
        tick(OK);
        tick();
        assertEquals(1, BitUtil.getCount(HERB));
        assertEquals(1, BitUtil.getCount(POTION));
        assertEquals(450, PartyData.gold);
        // "It is done!": 30 experience passes rank 1's 20, so rank 2 with 10 over
        tick(OK);
        tick();
        assertEquals(2, PartyData.slotP);
        assertEquals(10, PartyData.slotQ);
        // back out of the messages, the list and the menu to the field
        for (int i = 0; i < 8 && BattleCommands.isActive(); i++) {
            tick(BattleCommands.findWindow(200) >= 0 || BattleCommands.findWindow(201) >= 0 ? MENU : OK);
            tick();
        }
        assertFalse(BattleCommands.isActive());
        assertEquals(null, AlchemyController.recipes);
    }

    @Test
    public void experiencePastTheLastRankStopsAtTheTopRank() throws Exception {
        // AlchemyRankExp.bin lists six ranks, the last needing 800
        PartyData.slotP = 5;
        PartyData.slotQ = 790;
        PartyData.gold = 500;
        BitUtil.addCount(HERB, 2);
        walkTo(0);
        while (BattleCommands.getCursor(200) != 0) {
            tick(DOWN);
        }
        // category 0, the potion, one, yes, then "It is done!"
        for (int i = 0; i < 5; i++) {
            tick(OK);
            tick();
        }
        assertEquals(1, BitUtil.getCount(POTION));
        assertEquals(6, PartyData.slotP);
        assertEquals(20, PartyData.slotQ);
    }

    @Test
    public void combiningRefusesOneMonsterTwiceAndAnNgNameThenTheNamedChildJoinsTheParty() throws Exception {
        server.game.ngWords.add("bad");
        // the child's image, which the party asks the server for
        server.game.monsterImages.put("2,0", ActorRegistry.loadFile("Field/data/rank.png"));
        // The skill and monster tables: skill 0 (none) alone; slime (kind 0), drake (kind 1)
        // and the two kind 2 monsters Combine.bin gives.
        String[] names = {"slime", "drake", "slidrake", "drakslime"};
        loadTables(new int[] {0, 1, 2, 2}, names);
        for (int i = 0; i < 2; i++) {
            ActorRegistry.party[i] = new MonsterEntry();
            ActorRegistry.party[i].character = new Character(Character.getByKindAndIndex(i, 0));
            ActorRegistry.party[i].character.level = 10;
            ActorRegistry.party[i].text = names[i];
        }
        ActorRegistry.partyCount = 2;
        walkTo(2);
        assertTrue(BattleCommands.findWindow(300) >= 0);
        // Suggest lists each result with its two parents; its Back returns to the menu
        while (BattleCommands.getCursor(300) != 0) {
            tick(UP);
        }
        tick(OK);
        tick();
        tick();
        assertTrue(String.join("|", rows(356)).contains("slidrake  slime + drake"));
        tick(MENU);
        tick();
        // pick the parents by hand (the second command; the up key held onto the altar may
        // have moved there already): the slime, then the slime again
        while (BattleCommands.getCursor(300) != 1) {
            tick(DOWN);
        }
        tick(OK);
        tick();
        // the parent list has Back (its cancel leads back to the menu)
        assertEquals(3, com.valvirio.android_googleplay.dqmw.Util.leftLabel);
        tick(OK);
        tick();
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(331) >= 0);
        tick(OK);
        tick();
        // the drake (a touch on the list's second row)
        BattleCommands.setCursor(302, 1);
        tick(OK);
        tick();
        // no skills to pass on; combine them: yes (the cursor opens on no), then the name
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(311) >= 0);
        tick(UP);
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(325) >= 0);
        // the name dialog opens; the name typed there is checked by the server: an NG word
        // is refused
        tick(OK);
        GameView.dialogMessage = "badrex";
        for (int i = 0; i < 200 && BattleCommands.findWindow(327) < 0; i++) {
            host.idle(20);
            tick();
        }
        assertTrue(BattleCommands.findWindow(327) >= 0);
        tick(OK);
        tick();
        tick(OK);
        GameView.dialogMessage = "Rex";
        for (int i = 0; i < 200 && BattleCommands.findWindow(312) < 0; i++) {
            host.idle(20);
            tick();
        }
        // keep the name; the storage has no room (capacity 0), so the child joins the party
        tick(OK);
        tick();
        for (int i = 0; i < 200 && BattleCommands.findWindow(344) < 0; i++) {
            host.idle(20);
            if (BattleCommands.isActive()) {
                tick(OK);
            } else {
                tick();
            }
        }
        assertEquals(1, ActorRegistry.partyCount);
        MonsterEntry child = ActorRegistry.party[0];
        assertEquals("Rex", child.text);
        assertEquals(2, child.character.kind);
        assertEquals(0, child.character.index);
        assertEquals("slime", child.character.parent1Name);
        assertEquals("drake", child.character.parent2Name);
        assertTrue(child.image != null);
        // the first combining ends the visit
        tick(OK);
        tick();
        assertFalse(BattleCommands.isActive());
    }

    @Test
    public void theAltarsHibernateListsThePartyAndWakeSaysTheStorageIsEmpty() throws Exception {
        ActorRegistry.party[0] = ActorRegistry.createEntry("Sura", 0, 0);
        ActorRegistry.party[1] = ActorRegistry.createEntry("Dora", 0, 1);
        ActorRegistry.partyCount = 2;
        ActorRegistry.storageCount = 0;
        enterFacility(1);
        // Hibernate (the third command) lists the party; its Back is the altar's menu again
        pickAltar(2);
        assertEquals("Sura|Dora", String.join("|", rows(502)));
        tick(MENU);
        tick();
        // Wake (the fifth) with nothing stored is refused
        pickAltar(4);
        assertEquals("There is no monster in the storage.", rows(572)[0]);
        assertEquals(2, ActorRegistry.partyCount);
    }

    /** Picks the altar menu's command row by the keys. */
    private void pickAltar(int row) {
        assertTrue(BattleCommands.findWindow(300) >= 0);
        while (BattleCommands.getCursor(300) != row) {
            tick(DOWN);
        }
        tick(OK);
        tick();
    }
}
