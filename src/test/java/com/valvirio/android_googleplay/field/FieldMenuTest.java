package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.InputState;
import com.valvirio.android_googleplay.dqmw.Unit;
import com.valvirio.android_googleplay.dqmw.Util;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import net.ixvatro.sqmk.android.lib.api.DetailInfo;
import net.ixvatro.sqmk.android.lib.api.ItemInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.server.PlatformServer;

/**
 * The field (the Field/ assets tools/mkfield.py writes) run as the game loop runs it: a tick, then
 * a draw.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldMenuTest extends FieldFacility {

    private static final int MENU = 21, RIGHT = 18, DOWN = 8;
    /**
     * Colours of tools/mkfield.py's images: the maps' floors and walls, the poster; and the player
     * (CharacterMake.bin's body, in the new game's colour).
     */
    private static final int GRASS = 0xFF3C8C3C, WALL = 0xFF787878, SAND = 0xFFC8B46E,
            PLAYER = 0xFFDC3C3C, WANTED_BACKGROUND = 0xFF9D3C7A, DIGIT_BOX = 0xFF282838;

    /** The field as FieldFacility sets it up, with a new game's state: no missions, one monster. */
    @Before
    public void newGame() throws Exception {
        ActorRegistry.party[0] = new MonsterEntry();
        ActorRegistry.party[0].character = new Character(Character.getByKindAndIndex(0, 0));
        ActorRegistry.partyCount = 1;
    }

    /**
     * The menu key's frame and the frames the menu takes to open (its orb messages first), then
     * the keys that put its cursor on command row (it keeps the last one picked).
     */
    private void openMenu(int row) {
        tick(MENU);
        for (int i = 0; i < 5; i++) {
            tick();
        }
        while (BattleCommands.getCursor(1000) != row) {
            tick(DOWN);
        }
    }

    @Test
    public void fieldLoadsAndDraws() {
        assertTrue(ActorRegistry.errorText, FieldMap.isReady());
        tick();
        assertEquals(GRASS, frame.getPixel(400, 240));
        assertEquals(WALL, frame.getPixel(10, 10));
        // the player at half-cell (10, 13), drawn above its feet
        assertEquals(PLAYER, frame.getPixel(176, 216));
        // the plays panel's last digit (top right), a cell of panel.png's digit boxes
        assertEquals(DIGIT_BOX, frame.getPixel(768, 8));
    }

    @Test
    public void theDoorBelowTheStartLeadsToTheSecondMap() {
        // map 1's mode (its byte 9) is 1, map 0's 0
        InputState.press(DOWN);
        for (int i = 0; i < 60 && ActorRegistry.currentMode != 1; i++) {
            tick();
        }
        InputState.release(DOWN);
        assertEquals(1, ActorRegistry.currentMode);
        tick();
        assertEquals(SAND, frame.getPixel(400, 240));
    }

    @Test
    public void menuKeyOpensMainMenuWhoseEquipCommandOpensEquipMenuAndBackReturns() {
        openMenu(0);
        assertTrue(BattleCommands.findWindow(1000) >= 0);
        tick(OK);
        tick();
        assertTrue(BattleCommands.findWindow(100) >= 0);
        tick(MENU);
        tick();
        assertTrue(BattleCommands.findWindow(1000) >= 0);
        assertTrue(BattleCommands.findWindow(100) < 0);
        tick(MENU);
        tick();
        assertFalse(BattleCommands.isActive());
        // back on the field, the menu key opens the menu again
        tick(MENU);
        tick();
        assertTrue(BattleCommands.findWindow(1000) >= 0);
    }

    @Test
    public void steppingOnTheQuestPatchShowsTheWantedPageAndBackReturnsToTheField() throws Exception {
        // the player's own poster: serial, count, value, then six texts
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeShort(2);
        out.writeInt(300);
        for (int i = 0; i < 6; i++) {
            out.writeByte(6);
            out.writeBytes("line " + i);
        }
        server.game.records.put("getwantedmyinfo", bytes.toByteArray());
        ActorRegistry.units[0] = new Unit();
        ActorRegistry.unitCount = 1;
        ActorRegistry.mainSlot = 0;
        ActorRegistry.subSlot = 1;
        // walk right from half-cell 10 onto the patch at cells 7-8 (half-cells 14-17)
        InputState.press(RIGHT);
        for (int i = 0; i < 6; i++) {
            tick();
        }
        InputState.release(RIGHT);
        // the poster request goes out; the page shows once its reply is in
        for (int i = 0; i < 200 && frame.getPixel(799, 479) != WANTED_BACKGROUND; i++) {
            host.idle(20);
            tick();
        }
        assertEquals(WANTED_BACKGROUND, frame.getPixel(799, 479));
        // back: the page gives way to the slot choice, back there asks to quit, yes leaves
        tick(MENU);
        tick();
        assertTrue(BattleCommands.findWindow(1802) >= 0);
        tick(MENU);
        tick();
        tick(OK);
        tick();
        assertFalse(BattleCommands.isActive());
        assertEquals(GRASS, frame.getPixel(400, 240));
        tick(MENU);
        tick();
        assertTrue(BattleCommands.findWindow(1000) >= 0);
    }

    @Test
    public void equippingAnItemFromThePartyListRaisesTheMembersStat() throws Exception {
        // the item table, which nothing in main loads: a weapon (category 0, type 0) of strength
        // 5, one held; rank 1 (one slot); no farm bonuses
        int[] groupSizes = BitUtil.groupSizes;
        BitUtil.groupSizes = new int[100];
        BitUtil.groupSizes[0] = 1;
        BitUtil sword = new BitUtil();
        sword.name = "Sword";
        sword.strength = 5;
        sword.count = 1;
        ActorRegistry.items = new BitUtil[] {sword};
        PartyData.battleRank = 1;
        MapData.load(new byte[8]);
        Character member = ActorRegistry.party[0].character;
        // nothing worn, base strength (maximum HP) 10
        Arrays.fill(member.recentIds, -1);
        member.strength = 10;
        EquipMenu.recalcStats(member);
        try {
            openMenu(0);
            tick(OK);
            tick();
            // the party list opens with no member chosen: the first key only shows the cursor
            tick(OK);
            assertTrue(BattleCommands.findWindow(104) < 0);
            tick(OK);
            assertTrue(BattleCommands.findWindow(104) >= 0);
            tick(OK);
            tick(OK);
            assertTrue(BattleCommands.findWindow(108) >= 0);
            tick(OK);
            assertTrue(BattleCommands.findWindow(122) >= 0);
            assertEquals(0, member.recentIds[0]);
            assertEquals(15, member.maxHp);
            assertEquals(0, sword.count);
        } finally {
            BitUtil.groupSizes = groupSizes;
            ActorRegistry.items = null;
            PartyData.battleRank = 0;
        }
    }

    @Test
    public void aMemberOutOnAQuestIsToldSoInAOneCommandNotice() throws Exception {
        ActorRegistry.party[0].state = 1;
        openMenu(0);
        tick(OK);
        tick();
        // the first key shows the party list's cursor, the second picks the member
        tick(OK);
        tick(OK);
        assertEquals(Arrays.asList("It is out on a quest."), Arrays.asList(rows(124)));
    }

    /** Picks the item codes in the menu and waits for the platform's item list (1480). */
    private void openCodes() {
        openMenu(1);
        tick(OK);
        tick();
        for (int i = 0; i < 200 && BattleCommands.findWindow(1480) < 0; i++) {
            host.idle(20);
            tick();
        }
        tick();
    }

    /** Picks the list's first item and answers the code dialog with code. */
    private void redeem(String code) {
        tick(OK);
        // the paused loop does not post the dialog: post it as the loop does, once it is ready
        host.engine.dialogReady = true;
        host.engine.showDialog4();
        host.answer(code);
        for (int i = 0; i < 100 && ItemCommandProcessor.state != 5; i++) {
            host.idle(20);
            tick();
        }
        tick();
    }

    /**
     * What the menu's jobs receive (the start command's -Dserver.gifts too): an item of the
     * platform's list (kind 0, gold: 4 data bytes, 100), the code AB12CD34 the platform gives
     * items for (category 1), and a present as getpresent sends it (two numbers, start and
     * minutes left, type 0 (gold), no text, 4 data bytes: 100), then one of a monster (type 20,
     * 2 data bytes: kind 1, number 12).
     */
    static void gifts(PlatformServer server) {
        ItemInfo gold = new ItemInfo(null);
        gold.title = "Gold";
        gold.subtitle = "100G";
        gold.label = Base64.getUrlEncoder().encodeToString(new byte[] {0, 0, 0, 0, 4, 0, 0, 0, 100});
        server.items.add(gold);
        DetailInfo given = new DetailInfo(null);
        given.category = 1;
        server.codes.put("AB12CD34", Arrays.asList(given));
        server.game.presents.add(ByteBuffer.allocate(23).put((byte) 0).putInt(0).putInt(0).putInt(60)
                .put((byte) 0).put((byte) 0).putInt(4).putInt(100).array());
        server.game.presents.add(ByteBuffer.allocate(21).put((byte) 0).putInt(0).putInt(0).putInt(60)
                .put((byte) 20).put((byte) 0).putInt(2).put((byte) 1).put((byte) 12).array());
    }

    @Test
    public void anItemCodeThePlatformListsGivesItsGoldAndAnUnknownOneIsRefused() throws Exception {
        gifts(server);
        try {
            openCodes();
            redeem("ZZ99-ZZ99");
            assertTrue(BattleCommands.findWindow(1555) >= 0);
            assertEquals(0, PartyData.gold);
            // the refusal closed, the item list is back
            tick(OK);
            tick();
            assertTrue(BattleCommands.findWindow(1480) >= 0);
            redeem("AB12-CD34");
            assertEquals(100, PartyData.gold);
            // the gift is saved next, which the trial refuses: its message ends the game on ok
            for (int i = 0; i < 20; i++) {
                tick();
            }
            assertEquals(5, ItemCommandProcessor.state);
        } finally {
            PartyData.gold = 0;
        }
    }

    @Test
    public void theSettingsTurnVibrationAndTheButtonsSideOverAndBackLeavesThem() {
        boolean vibration = ActorRegistry.vibrationEnabled;
        try {
            openMenu(3);
            tick(OK);
            assertTrue(BattleCommands.findWindow(1001) >= 0);
            tick(OK);
            assertEquals(!vibration, ActorRegistry.vibrationEnabled);
            tick(DOWN);
            tick(OK);
            assertEquals(1, ActorRegistry.buttonSideX);
            tick(MENU);
            tick();
            assertTrue(BattleCommands.findWindow(1001) < 0);
            assertTrue(BattleCommands.findWindow(1000) >= 0);
        } finally {
            Util.setVibrationEnabled(vibration);
            Util.setButtonSideX(0);
        }
    }

    @Test
    public void aPresentsMonsterJoinsThePartyUnderTheNameGivenMarkedForTheSave() throws Exception {
        gifts(server);
        openMenu(2);
        tick(OK);
        for (int i = 0; i < 200 && BattleCommands.findWindow(760) < 0; i++) {
            host.idle(20);
            tick();
        }
        tick(DOWN);
        tick(OK);
        // yes: the monster joins the party, then its image and the box's save are asked for
        tick(OK);
        assertEquals(2, ActorRegistry.partyCount);
        assertEquals(12, ActorRegistry.party[1].character.index);
        for (int i = 0; i < 200 && BattleCommands.findWindow(775) < 0; i++) {
            host.idle(20);
            tick();
        }
        // the name prompt's ok opens the name input; the name is checked, then confirmed
        tick(OK);
        app.game.GameView.dialogMessage = "Gifty";
        for (int i = 0; i < 200 && BattleCommands.findWindow(763) < 0; i++) {
            host.idle(20);
            tick();
        }
        ActorRegistry.slotUsed[5] = false;
        tick(OK);
        assertEquals("Gifty", ActorRegistry.party[1].text);
        assertTrue(ActorRegistry.slotUsed[5]);
    }

    @Test
    public void aPresentFromTheBoxGivesItsGoldOnce() throws Exception {
        gifts(server);
        try {
            openMenu(2);
            tick(OK);
            for (int i = 0; i < 200 && BattleCommands.findWindow(760) < 0; i++) {
                host.idle(20);
                tick();
            }
            tick(OK);
            assertTrue(BattleCommands.findWindow(762) >= 0);
            tick(OK);
            assertEquals(100, PartyData.gold);
            // the box saves it (setpresent), then takes the keys again
            for (int i = 0; i < 200 && ScriptRunner.phase != 0; i++) {
                host.idle(20);
                tick();
            }
            tick();
            tick(OK);
            assertTrue(BattleCommands.findWindow(774) >= 0);
            assertEquals(100, PartyData.gold);
        } finally {
            PartyData.gold = 0;
        }
    }

    /**
     * A present of both kinds (type 100: 100 gold, then a monster, kind 1, number 12) taken while
     * the party and storage are full: the gold comes and the monster is refused (786); taken again
     * while still full, nothing more comes, and once there is room, only the monster does.
     */
    @Test
    public void aPresentRefusedPartWayGivesWhatCameBeforeOnce() throws Exception {
        ActorRegistry.presentTable.readEntries(ByteBuffer.allocate(45).put(new byte[3]).putInt(1).put((byte) 1)
                .put((byte) 0).putInt(0).putInt(0).putInt(60).put((byte) 100).put((byte) 0).putInt(18)
                .put((byte) 0).put((byte) 2).put((byte) 0).putInt(4).putInt(100)
                .put((byte) 0x14).putInt(2).put((byte) 1).put((byte) 12).array(), 3);
        int[][] limits = PartyData.slotValues.clone();
        try {
            // no limits: no room in the party or in storage
            PartyData.slotValues[0] = PartyData.slotValues[2] = null;
            for (int take = 0; take < 2; take++) {
                ScriptRunner.onMenuAction(0x2F8, 0);
                ScriptRunner.onMenuAction(0x2FA, 0);
                assertTrue(BattleCommands.findWindow(786) >= 0);
                assertEquals(100, PartyData.gold);
                BattleCommands.closeAll();
            }
            PartyData.slotValues = limits;
            ScriptRunner.onMenuAction(0x2F8, 0);
            ScriptRunner.onMenuAction(0x2FA, 0);
            assertTrue(ActorRegistry.presentTable.done[0]);
            assertEquals(100, PartyData.gold);
            assertEquals(12, ActorRegistry.party[ActorRegistry.partyCount - 1].character.index);
        } finally {
            PartyData.slotValues = limits;
            PartyData.gold = 0;
        }
    }
}
