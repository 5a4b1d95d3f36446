package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import app.game.InputState;
import com.valvirio.android_googleplay.dqmw.Util;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Map 0's scripted objects (tools/mkfield.py: cell row 9, x 18-22, and the report patch at cell
 * (4, 12) running opcode 49), driven as the loop drives the field.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldEventTest extends FieldFacility {

    private static final int DOWN = 8, RIGHT = 1 << 18;

    static Object get(String name) throws Exception {
        Field f = FieldMap.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = FieldMap.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Puts the player at half-cell (x, y) facing up (direction 1). */
    static void place(int x, int y) throws Exception {
        int[] player = ((int[][]) get("actorStates"))[0];
        player[2] = x;
        player[3] = y;
        player[5] = 1;
    }

    /** Walks up until a message shows; its text. */
    String walkUpToMessage() throws Exception {
        InputState.press(UP);
        for (int i = 0; i < 12 && (int) get("active") == 0; i++) {
            tick();
        }
        InputState.release(UP);
        return (String) get("currentText");
    }

    /** Pages the message away (a find holds its message 15 frames) and lets the script end. */
    void closeMessage() throws Exception {
        for (int i = 0; i < 20 && ((int) get("active") != 0 || (int) get("activeEntity") != -1); i++) {
            tick(OK);
            tick();
        }
        assertEquals(0, (int) get("active"));
        assertEquals(-1, (int) get("activeEntity"));
    }

    @Test
    public void talkingToTheCharacterShowsItsMessage() throws Exception {
        place(36, 20);
        tick(OK);
        tick();
        assertEquals("こんにちは。", get("currentText"));
        // it turned from facing up to face the player (down, direction 0)
        assertEquals(0, ((int[][]) get("actorStates"))[1][5]);
        closeMessage();
    }

    @Test
    public void theEventPatchSetsItsSwitchAndItsScriptReadsItBack() throws Exception {
        assertFalse(FieldMap.checkOption(2, 7, 3));
        place(40, 21);
        assertEquals("スイッチが入った。", walkUpToMessage());
        assertTrue(FieldMap.checkOption(2, 7, 3));
        closeMessage();
        place(40, 21);
        assertEquals("もう入っている。", walkUpToMessage());
    }

    @Test
    public void theChestGivesItsGoldOnce() throws Exception {
        PartyData.gold = 0;
        place(44, 20);
        tick(OK);
        tick();
        assertEquals(50, PartyData.gold);
        assertTrue(FieldMap.checkOption(2, 8, 3));
        // shown open (pose 1)
        assertEquals(1, ((int[][]) get("actorStates"))[2][6]);
        assertEquals(Util.formatWide(50) + "Ｇ手に入れた！", get("currentText"));
        closeMessage();
        // opened, it gives nothing more
        tick(OK);
        tick();
        assertEquals(50, PartyData.gold);
        assertEquals(0, (int) get("active"));
    }

    @Test
    public void theReportPointSendsTheSaveToTheServer() throws Exception {
        ActorRegistry.markDirty(11);
        place(8, 22);
        InputState.press(DOWN);
        for (int i = 0; i < 12 && (int) get("chapter") != 2; i++) {
            tick();
        }
        InputState.release(DOWN);
        assertEquals(2, (int) get("chapter"));
        for (int i = 0; i < 200 && (int) get("chapter") != 0; i++) {
            host.idle(20);
            tick();
        }
        assertEquals(0, (int) get("chapter"));
        assertTrue(server.game.saves.get("1").containsKey(11));
    }

    @Test
    public void aScriptsMessageBoxKeepsItsLinesAndItsChoiceMenuAsksItsPrompt() throws Exception {
        String[] texts = (String[]) get("mapMessages");
        texts[900] = "One\r\nTwo";
        texts[901] = "Left";
        texts[902] = "Right";
        texts[903] = "Which way?";
        // opcode 1: text 900 in the first free box, not waiting (byte 15); opcode 33: two options
        // (labels 901 and 902, targets 0 and 1), then its prompt, 903
        byte[] box = ByteBuffer.allocate(22).put((byte) 1).putShort((short) 900).array();
        byte[] choice = ByteBuffer.allocate(12).put((byte) 33).put((byte) 0).putShort((short) 901).putShort((short) 0)
                .putShort((short) 902).putShort((short) 1).putShort((short) 903).array();
        ((byte[][][]) get("npcScripts"))[0] = new byte[][] {box, choice};
        ((int[]) get("npcFrames"))[0] = 2;
        set("activeEntity", 0);
        set("screenId", -1);
        FieldMap.activeSubIndex = 0;
        tick();
        assertArrayEquals(new String[] {"One", "Two"}, ((String[][]) get("messageLines"))[0]);
        assertEquals(33, (int) get("screenId"));
        assertEquals("Which way?", get("currentText"));
        assertEquals(902, ((int[][]) get("animFrames"))[1][0]);
    }

    @Test
    public void aCancelledTouchOnThePadLetsItsDirectionGo() throws Exception {
        // the pad's right arrow (the pad centred at 144, 336), then the system takes the touch back
        host.touch(MotionEvent.ACTION_DOWN, 230, 336);
        InputState.update();
        assertTrue(InputState.isPressed(RIGHT));
        host.touch(MotionEvent.ACTION_CANCEL, 230, 336);
        InputState.update();
        assertFalse(InputState.isPressed(RIGHT));
    }
}
