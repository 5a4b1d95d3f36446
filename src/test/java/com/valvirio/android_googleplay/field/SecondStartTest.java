package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.game.InputState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.server.PlatformServer;

/**
 * Progress made in a run is saved at the report point, and the program started again against the
 * same server comes back to it through its own boot: title, save fetch, field.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondStartTest {

    static final int UP = 2, DOWN = 8, OK = 20;

    private Host host;

    /** One tick of the game scene as the loop runs it (the loop is held), with buttons held. */
    private void tick(int... buttons) {
        for (int b : buttons) {
            InputState.press(b);
        }
        InputState.update();
        host.engine.scene.onResume();
        for (int b : buttons) {
            InputState.release(b);
        }
        FieldMap.drawScreen(GameData.painter);
    }

    /**
     * Walks from half-cell (x, y) until the field shows a message or opens chapter; then pages it
     * away (and first what the field still showed).
     */
    private void walk(int x, int y, int button, int chapter) throws Exception {
        pageAway();
        FieldEventTest.place(x, y);
        InputState.press(button);
        for (int i = 0; i < 12 && (int) FieldEventTest.get("active") == 0 && (int) FieldEventTest.get("chapter") != chapter; i++) {
            tick();
        }
        InputState.release(button);
        pageAway();
    }

    private void pageAway() throws Exception {
        for (int i = 0; i < 200 && ((int) FieldEventTest.get("active") != 0 || (int) FieldEventTest.get("chapter") != 0
                || (int) FieldEventTest.get("activeEntity") != -1); i++) {
            host.idle(10);
            tick(OK);
            tick();
        }
    }

    @Test
    public void aSecondStartComesBackToTheSavedProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlatformServer server = PlatformServer.start(app);
        NewGameTest.newPhone(app, server);
        try {
            host = Host.start();
            NewGameTest.playToField(host);
            host.frames(30);
            host.engine.paused = true;
            host.idle(100);
            int[] start = ((int[][]) FieldEventTest.get("actorStates"))[0].clone();
            // the switch patch, the chest's 50 gold, a present's monster (kind 1, number 0) that
            // joins and is named, an item taken out of storage as the warehouse does, then down
            // onto the report point
            walk(40, 21, UP, -1);
            walk(44, 20, OK, -1);
            ScriptRunner.checkSlots(new byte[] {1, 0}, 0);
            ActorRegistry.party[0].text = "Draco";
            String kind = ActorRegistry.party[0].character.name;
            int leaf = BitUtil.makeId(0, 0);
            BitUtil.store(leaf, 1);
            BitUtil.removeId(leaf);
            server.game.received.remove("setsaveblock");
            walk(8, 22, DOWN, 2);
            assertTrue(server.game.received.containsKey("setsaveblock"));
            host.engine.paused = false;
            host.stop();

            // A new process: what the program held is gone, and the field starts afresh.
            PartyData.gold = 0;
            PartyData.nameKey = PartyData.labelText = "";
            ActorRegistry.flagRecord = new FlagRecord();
            ActorRegistry.party[0] = null;
            ActorRegistry.partyCount = 0;
            BitUtil.addCount(leaf, -1);
            ActorRegistry.items[BitUtil.indexOf(leaf)].count = 0;
            ActorRegistry.saveLoaded = false;
            GameData.fieldLoaded = false;
            FieldMap.reset(false);
            server.game.received.clear();

            host = Host.start();
            for (int i = 0; i < 100 && GameData.phase != GameData.FIELD && host.engine.gameThread.isAlive(); i++) {
                host.frames(3);
            }
            host.shot("restored");
            assertEquals(GameData.FIELD, GameData.phase);
            assertTrue(server.game.received.containsKey("getsaveblock"));
            assertFalse(server.game.received.containsKey("setsaveblock"));
            assertEquals("Hero", PartyData.nameKey);
            assertEquals("Town", PartyData.labelText);
            assertEquals(50, PartyData.gold);
            assertTrue(FieldMap.checkOption(2, 7, 3));
            assertTrue(FieldMap.checkOption(2, 8, 3));
            assertEquals(1, ActorRegistry.partyCount);
            assertEquals("Draco", ActorRegistry.party[0].text);
            assertEquals(kind, ActorRegistry.party[0].character.name);
            assertEquals(1, BitUtil.getCount(leaf));
            // No block keeps where the player stood: the field starts where a new one starts.
            int[] player = ((int[][]) FieldEventTest.get("actorStates"))[0];
            assertEquals(start[2], player[2]);
            assertEquals(start[3], player[3]);
        } finally {
            host.stop();
            server.stop();
        }
    }
}
