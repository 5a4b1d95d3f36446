package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.game.ByteUtils;
import app.game.InputState;
import com.valvirio.android_googleplay.dqmw.Util;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The quest jobs of map 0 (tools/mkfield.py): the time check (bottom row, opcode 57), the quest
 * order board (opcode 58) and the wanted-quest patch (opcode 59), driven as the loop drives the field.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestTest extends FieldFacility {

    private static final int DOWN = 8;

    /** Walks from half-cell (x, y) in direction key onto a patch until its scene (chapter) opens. */
    void walkOnto(int x, int y, int key, int chapter) throws Exception {
        FieldEventTest.place(x, y);
        InputState.press(key);
        for (int i = 0; i < 12 && (int) FieldEventTest.get("chapter") != chapter; i++) {
            tick();
        }
        InputState.release(key);
        assertEquals(chapter, (int) FieldEventTest.get("chapter"));
    }

    /** Lets the scene and its server requests run until the field is back (chapter 0). */
    void runToField() throws Exception {
        for (int i = 0; i < 200 && (int) FieldEventTest.get("chapter") != 0; i++) {
            host.idle(20);
            tick();
        }
        assertEquals(0, (int) FieldEventTest.get("chapter"));
    }

    /** A key, then three frames for the windows to follow. */
    void press(int key) throws Exception {
        tick(key);
        frames(3);
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            host.idle(20);
            tick();
        }
    }

    @Test
    public void aDarkQuestOrderedWithAFreeMonsterComesBackAfterItsTime() throws Exception {
        // the program's quest table: one dark quest of 60 minutes
        GameData.loadQuests(ActorRegistry.loadFile("Quest.bin"));
        // two monsters, the second out on a quest already, as a second start reads them
        for (int i = 0; i < 2; i++) {
            ActorRegistry.party[i] = ActorRegistry.createEntry("m" + i, 0, i);
        }
        ActorRegistry.party[1].state = 1;
        ActorRegistry.partyCount = 2;
        readSavedParty();
        PartyData.stamina = 10;
        // the time check gets the server's offer and fetches the quest
        server.game.darkQuestOffer = true;
        walkOnto(12, 22, DOWN, 19);
        runToField();
        assertNotNull(ActorRegistry.quests[0]);
        // the board shows it; ok, then the list
        walkOnto(16, 22, DOWN, 20);
        frames(10);
        // what the board draws under the quest (message 19), not its option window's commands
        assertEquals("A quest order has come in.\nTap it to take it on.", BattleCommands.getMessage(19));
        press(OK);
        assertTrue(BattleCommands.findWindow(16) >= 0);
        press(OK);
        press(DOWN);
        press(OK);
        assertTrue(BattleCommands.findWindow(15) >= 0);
        // the monster out on a quest is refused
        press(DOWN);
        press(OK);
        assertEquals("That monster is out on a quest.", BattleCommands.getMessage(4095));
        press(OK);
        // the free one goes: yes on the confirmation sends it, and the board closes
        press(DOWN);
        press(OK);
        assertTrue(BattleCommands.findWindow(13) >= 0);
        press(OK);
        runToField();
        assertEquals(1, ActorRegistry.party[0].state);
        assertTrue(server.game.darkQuests.isEmpty());
        // the order sent the free one (its kind and number first, after the quest id and count)
        byte[] sent = sent("getdarkquestresult");
        assertEquals(ActorRegistry.party[0].character.key(), ByteUtils.readShort(sent, 5));
        // the result record (its return day and minute first) comes back at the server's time of
        // the order plus the quest's 60 minutes
        byte[] result = ActorRegistry.pendingPacket;
        ZonedDateTime now = ZonedDateTime.now(server.game.zone);
        int back = Util.toDayNumber(now.getYear(), now.getMonthValue(), now.getDayOfMonth()) * 1440
                + now.getHour() * 60 + now.getMinute() + 60;
        int got = (ByteUtils.readShort(result, 0) & 0xffff) * 1440 + ByteUtils.readShort(result, 4);
        assertTrue(back - got >= 0 && back - got <= 1);
    }

    /** One free monster, named Sura, and the dark quest the time check hands out, on its board. */
    void boardWithOneMonster() throws Exception {
        GameData.loadQuests(ActorRegistry.loadFile("Quest.bin"));
        ActorRegistry.party[0] = ActorRegistry.createEntry("Sura", 0, 0);
        ActorRegistry.partyCount = 1;
        readSavedParty();
        PartyData.stamina = 10;
        server.game.darkQuestOffer = true;
        walkOnto(12, 22, DOWN, 19);
        runToField();
        walkOnto(16, 22, DOWN, 20);
        frames(10);
        press(OK);
    }

    @Test
    public void noOnTheQuestsConfirmationLeavesTheMonsterUnsent() throws Exception {
        boardWithOneMonster();
        // Send, then the member (in each list the first key puts the cursor on its top) and the confirmation
        for (int key : new int[] {OK, OK, OK, OK}) {
            press(key);
        }
        assertTrue(BattleCommands.findWindow(13) >= 0);
        // No: the member list again, the monster at home and nothing ordered
        press(DOWN);
        press(OK);
        assertTrue(BattleCommands.findWindow(13) < 0);
        assertTrue(BattleCommands.findWindow(15) >= 0);
        assertEquals(20, (int) FieldEventTest.get("chapter"));
        assertEquals(0, ActorRegistry.party[0].state);
        assertTrue(!server.game.received.containsKey("getdarkquestresult"));
        // the member again, and Yes sends it
        for (int key : new int[] {OK, OK, UP, OK}) {
            press(key);
        }
        runToField();
        assertEquals(1, ActorRegistry.party[0].state);
    }

    @Test
    public void aTeamQuestsSlotShowsItsMemberAndRemoveEmptiesIt() throws Exception {
        // at battle rank 4 the dark quest takes two members: the board opens its slots (14)
        PartyData.battleRank = 4;
        boardWithOneMonster();
        assertEquals("-|-|-|OK", String.join("|", rows(14)));
        // OK with no member: the board's message, which a key closes, back to the slots
        for (int key : new int[] {DOWN, DOWN, DOWN, OK}) {
            press(key);
        }
        assertEquals("Choose at least one monster.", BattleCommands.getMessage(4095));
        press(OK);
        assertTrue(BattleCommands.findWindow(4095) < 0);
        assertTrue(BattleCommands.findWindow(14) >= 0);
        // the first slot, the member; the slot names it
        for (int key : new int[] {DOWN, OK, OK, OK}) {
            press(key);
        }
        assertEquals("Sura|-|-|OK", String.join("|", rows(14)));
        // the filled slot's actions (24); the third, Remove, empties it
        press(DOWN);
        press(OK);
        assertEquals("Replace|Equip|Remove", String.join("|", rows(24)));
        press(DOWN);
        press(DOWN);
        press(OK);
        assertTrue(BattleCommands.findWindow(24) < 0);
        assertEquals("-|-|-|OK", String.join("|", rows(14)));
    }

    @Test
    public void aTraitQuestChecksAMemberInTheThirdSlotAlone() throws Exception {
        PartyData.battleRank = 4;
        boardWithOneMonster();
        // a quest of rarity 2 whose trait 0 asks one member at least to meet it
        MonsterData quest = ActorRegistry.quests[0];
        byte rarity = quest.rarity, trait = quest.trait;
        quest.rarity = 2;
        quest.trait = 0;
        // the third slot, the member and its option, then OK: the trait is checked on her
        for (int key : new int[] {DOWN, DOWN, OK, OK, OK, OK, DOWN, DOWN, DOWN, OK}) {
            press(key);
        }
        assertEquals(BattleCommands.getMessage(31), BattleCommands.getMessage(4095));
        assertEquals("Sura|-|-|OK", String.join("|", rows(14)));
        // the quest, the rank and the slots as the other tests find them
        quest.rarity = rarity;
        quest.trait = trait;
        PartyData.battleRank = 0;
        Arrays.fill(PartyData.typeTable[0], 255);
    }

    /** The binary a request sent, in the client's URL-safe Base64 ('.' its padding). */
    byte[] sent(String endpoint) {
        return Base64.getUrlDecoder().decode(server.game.received.get(endpoint).get("binary").replace('.', '='));
    }

    /** The party's save block (5) read back as a second start reads it: the party is the block's. */
    static void readSavedParty() {
        byte[] block = ActorRegistry.getSlotData(5);
        new ItemListReader().read("[5]", block, 0);
        ActorRegistry.finishParse();
    }

    /** The wanted assignment (type 2, number 1) as the save carries it (block 39). */
    static void readWantedAssignment() {
        // the poster not fetched yet (another test of this JVM may have left it fetched)
        PartyData.turnDone = 0;
        ActorRegistry.mainSlot = 2;
        ActorRegistry.subSlot = 1;
        byte[] block = ActorRegistry.getSlotData(39);
        ActorRegistry.mainSlot = ActorRegistry.subSlot = -1;
        new FullSaveReader().read("[39]", block, 0);
    }

    @Test
    public void theWantedEntrySendsAndLocksTheTeamAndItsResultCheckFreesIt() throws Exception {
        readWantedAssignment();
        ActorRegistry.party[0] = ActorRegistry.createEntry("Sura", 0, 0);
        ActorRegistry.partyCount = 1;
        readSavedParty();
        walkOnto(14, 15, UP, 22);
        for (int i = 0; i < 200 && PartyData.turnDone != 2; i++) {
            frames(1);
        }
        frames(3);
        // ok to the slots and the first slot, whose list names the party's monster
        press(OK);
        press(OK);
        assertTrue(String.join("|", rows(1803)).contains("Sura"));
        // the monster (the first key puts the cursor on it) and its place; the confirm entry and yes
        for (int key : new int[] {OK, OK, OK, DOWN, DOWN, OK, OK}) {
            press(key);
        }
        for (int i = 0; i < 200 && !server.game.received.containsKey("wantedteamentry"); i++) {
            frames(1);
        }
        byte[] team = sent("wantedteamentry");
        assertEquals("Sura", new String(team, 1, team[0], "UTF-8"));
        assertEquals(2, ActorRegistry.party[0].state);
        assertEquals(3, PartyData.turnDone);
        runToField();
        // the entered team's scene: its quest is over, the team freed, and its result asked for,
        // which the trial stops at its notice
        walkOnto(14, 15, UP, 22);
        frames(3);
        assertEquals(0, ActorRegistry.party[0].state);
        assertEquals(0, PartyData.turnDone);
        for (int i = 0; i < 100 && SocialTest.dialog() == null; i++) {
            frames(1);
        }
        assertEquals("体験版ではご利用になれません。", SocialTest.dialog());
    }

    /** The wanted scene with one party monster, named name, once the player's poster is in. */
    private void enterWanted(String name) throws Exception {
        readWantedAssignment();
        ActorRegistry.party[0] = ActorRegistry.createEntry(name, 0, 0);
        ActorRegistry.partyCount = 1;
        walkOnto(14, 15, UP, 22);
        for (int i = 0; i < 200 && PartyData.turnDone != 2; i++) {
            frames(1);
        }
    }

    @Test
    public void aWantedSlotsRemoveEmptiesIt() throws Exception {
        enterWanted("Sura");
        frames(3);
        // the slots, the first one, its monster and its option (Support, the third)
        for (int key : new int[] {OK, OK, OK, OK, DOWN, DOWN, OK}) {
            press(key);
        }
        assertEquals("Sura|-|-|OK", String.join("|", rows(1802)));
        assertEquals(2, PartyData.hairRank[0]);
        // the filled slot's actions (1805); the fourth, Remove, empties it
        press(UP);
        press(OK);
        assertEquals("Replace|Option|Equip|Remove", String.join("|", rows(1805)));
        for (int key : new int[] {DOWN, DOWN, DOWN, OK}) {
            press(key);
        }
        assertTrue(BattleCommands.findWindow(1805) < 0);
        assertEquals("-|-|-|OK", String.join("|", rows(1802)));
    }

    @Test
    public void theWantedEntryRefusesATeamOfNone() throws Exception {
        // a wanted assignment and one party monster: the team's slots list the party
        enterWanted("m0");
        // the player's poster comes from the server; ok goes on to the team's slots
        assertEquals("getwantedmyinfo", server.game.received.keySet().iterator().next());
        assertEquals("2", server.game.received.get("getwantedmyinfo").get("type"));
        assertEquals("1", server.game.received.get("getwantedmyinfo").get("no"));
        frames(3);
        press(OK);
        assertTrue(BattleCommands.findWindow(1802) >= 0);
        assertEquals(1, ActorRegistry.unitCount);
        // the slots' Back (HUD button 0)
        assertEquals(3, Util.leftLabel);
        // the confirm entry with no slot filled is refused
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(OK);
        assertEquals("Choose at least one monster.", BattleCommands.getMessage(4095));
        assertEquals(22, (int) FieldEventTest.get("chapter"));
        // Back asks to leave; yes leaves for the field
        press(OK);
        press(21);
        assertTrue(BattleCommands.findWindow(1800) >= 0);
        press(OK);
        runToField();
    }
}
