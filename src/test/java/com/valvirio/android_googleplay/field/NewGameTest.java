package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import app.game.Painter;
import com.a.game.Renderer;
import com.valvirio.android_googleplay.dqmw.Util;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.server.PlatformServer;

/** The game's start as a phone runs it: title, boot flow, character creation, the field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {

    @Test
    public void newPlayerMakesACharacterAndEntersTheField() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlatformServer server = PlatformServer.start(app);
        newPhone(app, server);
        Host host = Host.start();
        try {
            host.shot("title");
            playToField(host);
            assertTrue(server.game.received.keySet().containsAll(
                    java.util.Arrays.asList("gettime", "login", "getsaveblock", "isngstring", "setsaveblock")));
            assertEquals("Hero", PartyData.nameKey);
            assertEquals("Town", PartyData.labelText);
            // The licence refuses and nothing is paid: a trial player's character stays unsent.
            assertFalse(server.game.received.containsKey("makecharacter"));
            assertEquals(GameData.FIELD, GameData.phase);
            // The start-up tables are loaded. The field shows the player (CharacterMake.bin's
            // body colour) and labels the town with the player's town name.
            assertEquals("Slime", Character.nameAt(0, 0));
            // the field's map loads over the frames after the mode changes
            for (int i = 0; i < 100 && !FieldMap.isReady(); i++) {
                host.frames(3);
            }
            host.frames(30);
            host.engine.paused = true;
            host.idle(50);
            // Plays refill by building 1's minutes (Recovery.bin: 30 at level 0) once flag 22 stops the field running.
            FieldMap.checkOption(0, 22, 1);
            PartyData.recoverStart = Util.toMinutes(20261216, 1000);
            Util.recoverStamina(20261216, 1100);
            FieldMap.checkOption(0, 22, 0);
            assertEquals(2, PartyData.stamina);
            Bitmap frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
            Painter painter = new Painter();
            painter.renderState = new Renderer();
            painter.renderState.canvas = new Canvas(frame);
            FieldMap.drawScreen(painter);
            assertEquals(0xFFDC3C3C, frame.getPixel(176, 216));
            Bitmap label = Bitmap.createBitmap(frame, 12, 12, 150, 56);
            PartyData.labelText = "Hill";
            frame.eraseColor(0);
            FieldMap.drawScreen(painter);
            assertFalse(label.sameAs(Bitmap.createBitmap(frame, 12, 12, 150, 56)));
            host.engine.paused = false;
        } finally {
            host.shot("field");
            host.stop();
            server.stop();
        }
    }

    /** Plays character creation, which follows when the server has no save, until the field. */
    static void playToField(Host host) throws Exception {
        Field category = CharacterMakeScene.class.getDeclaredField("category");
        category.setAccessible(true);
        // The server has no save (getsaveblock answers 3): character creation follows.
        for (int i = 0; i < 60 && GameData.phase != GameData.FIELD; i++) {
            host.frames(3);
            int state = GameData.phase == GameData.NEW_GAME ? category.getInt(null) : -1;
            if (state == 1) {
                host.shot("newgame");
            }
            if (state == 6 || state == 10) {
                host.answer(state == 6 ? "Hero" : "Town");
            } else if (state == 1) {
                host.tap(76, 262);      // the first look
            } else if (state == 2) {
                // The looks' preview draws the character: its face (CharacterMake.bin's first
                // face type) shows between the hair and the body, whose upper half stays clear.
                host.engine.paused = true;
                host.idle(50);
                assertEquals(0xFFF7DBB5, host.screen.pixels.getPixel(328, 262));
                host.engine.paused = false;
                host.tap(68, 334);      // OK under the parts
            } else if (state == 4 || state == 8 || state == 12 || state == 13) {
                host.tap(56, 320);      // yes
            } else if (state == 5 || state == 9) {
                host.tap(400, 240);     // on from the prompt to the text input
            }
        }
    }

    /**
     * A phone with a Google account and servers holding the data a first start fetches: the
     * version the status reply names, the common data, and the common files the boot flow fetches
     * by fid: 30 the area pack (two areas, their data and sub data), 31, 32 and 250 the area tables;
     * and the starter pick's six portraits (two 64x64 frames, plain). The start command (Launch) sets up the same.
     */
    static void newPhone(Application app, PlatformServer server) {
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        server.message = "1";
        server.files.put("common.bin", new byte[] {1, 2, 3, 4});
        server.game.files.put(30, pack(2, 2));
        for (int fid : new int[] {31, 32, 250}) {
            server.game.files.put(fid, new byte[] {0});
        }
        Bitmap portrait = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
        portrait.eraseColor(0xFF4878C0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        portrait.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int[] monster : MonsterSelectScene.selectTable) {
            server.game.monsterImages.put(monster[0] + "," + monster[1], png.toByteArray());
        }
    }

    /** A pack as Util.extractEntry reads it: groups of count one-byte entries. */
    private static byte[] pack(int groups, int count) {
        int entries = groups * count;
        ByteBuffer b = ByteBuffer.allocate(2 + 2 * groups + 4 * (entries + 1) + entries);
        b.putShort((short) groups);
        for (int g = 0; g < groups; g++) {
            b.putShort((short) count);
        }
        for (int i = 0; i <= entries; i++) {
            b.putInt(b.capacity() - entries + i);
        }
        return b.array();
    }
}
