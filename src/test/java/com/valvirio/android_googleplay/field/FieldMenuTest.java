package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.InputState;
import com.valvirio.android_googleplay.dqmw.Unit;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Base64;
import net.ixvatro.sqmk.android.lib.api.DetailInfo;
import net.ixvatro.sqmk.android.lib.api.ItemInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The field (the Field/ assets tools/mkfield.py writes) run as the game loop runs it: a tick, then
 * a draw.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldMenuTest extends FieldFacility {

    private static final int MENU = 21, RIGHT = 18, DOWN = 8;
    /** Colours of tools/mkfield.py's images: the maps' floors and walls, the player, the poster. */
    private static final int GRASS = 0xFF3C8C3C, WALL = 0xFF787878, SAND = 0xFFC8B46E,
            PLAYER = 0xFFDCC828, WANTED_BACKGROUND = 0xFF9D3C7A;

    /** The field as FieldFacility sets it up, with a new game's state: no missions, one monster. */
    @Before
    public void newGame() throws Exception {
        ActorRegistry.spriteArchive = ActorRegistry.spriteData = characterSprites();
        ActorRegistry.party[0] = new MonsterEntry();
        ActorRegistry.partyCount = 1;
    }

    /** The character sprite archive (pack entry sex * 6 + part * 2 + layer), one placeholder image. */
    static byte[] characterSprites() throws Exception {
        byte[] png = ActorRegistry.loadFile("Field/data/rank.png");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeShort(12);
        for (int i = 0; i <= 12; i++) {
            out.writeInt(2 + 2 + 13 * 4 + i * (4 + png.length));
        }
        for (int i = 0; i < 12; i++) {
            out.writeShort(4);
            out.writeShort(4 + png.length);
            out.write(png);
        }
        return bytes.toByteArray();
    }

    @Test
    public void fieldLoadsAndDraws() {
        assertTrue(ActorRegistry.errorText, FieldMap.isReady());
        tick();
        assertEquals(GRASS, frame.getPixel(400, 240));
        assertEquals(WALL, frame.getPixel(10, 10));
        // the player at half-cell (10, 13), drawn above its feet
        assertEquals(PLAYER, frame.getPixel(176, 216));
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
        tick(MENU);
        for (int i = 0; i < 5; i++) {
            tick();
        }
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
    public void anUnknownItemCodeIsRefusedAndGivesNothing() throws Exception {
        // an item of the platform's list: kind 0 (gold), 4 data bytes, 100 gold
        ItemInfo gold = new ItemInfo(null);
        gold.title = "Gold";
        gold.subtitle = "100G";
        gold.label = Base64.getUrlEncoder().encodeToString(new byte[] {0, 0, 0, 0, 4, 0, 0, 0, 100});
        server.items.add(gold);
        server.codes.put("AB12CD34", Arrays.asList(new DetailInfo(null)));
        // the code request's snapshot reads the party from ActorRegistry.partyMonsters, which
        // nothing in main fills yet: no party
        ActorRegistry.partyCount = 0;
        tick(MENU);
        for (int i = 0; i < 5; i++) {
            tick();
        }
        tick(DOWN);
        tick(OK);
        tick();
        for (int i = 0; i < 200 && BattleCommands.findWindow(1480) < 0; i++) {
            host.idle(20);
            tick();
        }
        for (int i = 0; i < 5; i++) {
            tick();
        }
        tick(OK);
        // the paused loop does not post the dialog: post it as the loop does
        host.engine.showDialog4();
        host.answer("ZZ99-ZZ99");
        for (int i = 0; i < 200 && BattleCommands.findWindow(1555) < 0; i++) {
            host.idle(20);
            tick();
        }
        assertTrue(BattleCommands.findWindow(1555) >= 0);
        assertEquals(0, PartyData.gold);
    }
}
