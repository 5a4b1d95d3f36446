package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.server.GameServer;
import standin.server.PlatformServer;

/**
 * The save's round trip through the request machine (DialogManager) and the save-block readers,
 * against the game server's stand-in: the flows run as the loop runs them, setScene then
 * processState once a tick.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSyncTest {

    private PlatformServer server;
    private GameServer game;
    private Host host;

    @Before
    public void start() throws Exception {
        server = PlatformServer.start(RuntimeEnvironment.getApplication());
        game = server.game;
        host = Host.start();
        // The test is the loop's tick here.
        host.engine.paused = true;
        new DialogManager();
        // Nothing in main assigns the HUD's label texts yet: empty ones.
        ActorRegistry.labelTexts = new String[64];
        Arrays.fill(ActorRegistry.labelTexts, "");
        // The item and monster tables: monsters "slime" (kind 0) and "drake" (kind 1).
        FieldFacility.loadTables(new int[] {0, 1}, new String[] {"slime", "drake"});
        // The uid the login reply hands out.
        ServerUtil.setDeviceKey("1");
        ActorRegistry.saveLoaded = false;
        ActorRegistry.errorFlag = false;
        // Each test runs as a new process: no block 0 kept from an earlier one.
        field("cachedSaveBlock").set(null, null);
    }

    @After
    public void stop() throws Exception {
        ActorRegistry.areaCount = 0;
        // The machine back to idle (flow 15), no request or dialog left over; the loop let go,
        // or a paused loop never ends and stops the sound channels.
        DialogManager.setScene(15);
        host.engine.paused = false;
        host.stop();
        server.stop();
    }

    /** Runs flow n until processState is done, or until a dialog holds it; returns the dialog's message index. */
    private Integer flow(int n) throws Exception {
        DialogManager.setScene(n);
        long deadline = System.currentTimeMillis() + 10000;
        // A posted error stops the loop's modes.
        while (!ActorRegistry.errorFlag && DialogManager.processState()) {
            assertTrue("flow " + n + " still running", System.currentTimeMillis() < deadline);
            if (field("dialogType").getInt(null) != 0) {
                return Arrays.asList(DialogManager.messages).indexOf(String.join("\n", (String[]) field("labels").get(null)).trim());
            }
            host.idle(10);
        }
        return null;
    }

    private static Field field(String name) throws Exception {
        Field field = DialogManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A new game's first save (party, item counts, flags, names), marked as the game marks it. */
    private void newGameSaved() throws Exception {
        PartyData.labelText = "town";
        PartyData.nameKey = "hero";
        ActorRegistry.partyRecord = new PartyRecord();
        ActorRegistry.partyRecord.setGold(1234);
        ActorRegistry.partyRecord.memberNames[0] = "slime";
        ActorRegistry.partyRecord.setPartyId(0, 0);
        ActorRegistry.counters = new IntList();
        ActorRegistry.counters.setValue(2, 77);
        FlagRecord flags = ActorRegistry.flagRecord = new FlagRecord();
        flags.groupCount = 1;
        flags.groupSizes = new int[] {10};
        flags.flags = new boolean[][] {new boolean[10]};
        flags.flags[0][9] = true;
        // A drake joins the party, as the monster shop adds one.
        MonsterEntry drake = ActorRegistry.party[0] = ActorRegistry.createEntry("Draco", 1, 0);
        ActorRegistry.partyCount = 1;
        drake.character.strength = 40;
        drake.character.spirit = 7;
        Arrays.fill(drake.character.recentIds, -1);
        ActorRegistry.markSaveBlocks();
        assertEquals(null, flow(10));
        assertFalse(ActorRegistry.isPending());
        // The game forgets it all, as a new process would.
        ActorRegistry.saveLoaded = false;
        PartyData.labelText = "";
        PartyData.nameKey = "";
        ActorRegistry.partyRecord = new PartyRecord();
        ActorRegistry.counters = new IntList();
        ActorRegistry.flagRecord = new FlagRecord();
        ActorRegistry.party[0] = null;
        ActorRegistry.partyCount = 0;
    }

    @Test
    public void savedGameComesBackWithItsPartyItemsAndFlags() throws Exception {
        newGameSaved();
        assertEquals(null, flow(63));
        assertTrue(ActorRegistry.saveLoaded);
        assertEquals("town", PartyData.labelText);
        assertEquals("hero", PartyData.nameKey);
        assertEquals(1234, ActorRegistry.partyRecord.gold);
        assertEquals("slime", ActorRegistry.partyRecord.memberNames[0]);
        assertEquals(0, ActorRegistry.partyRecord.partyIds[0]);
        assertEquals(255, ActorRegistry.partyRecord.partyIds[1]);
        assertEquals(77, ActorRegistry.counters.getValue(2));
        assertTrue(ActorRegistry.flagRecord.flags[0][9]);
        assertFalse(ActorRegistry.flagRecord.flags[0][8]);
        assertEquals(1, ActorRegistry.partyCount);
        MonsterEntry drake = ActorRegistry.party[0];
        assertEquals("Draco", drake.text);
        assertEquals("drake", drake.character.name);
        assertEquals(2, drake.character.level);
        assertEquals(40, drake.character.strength);
        assertEquals(40, drake.character.maxHp);
        assertEquals(7, drake.character.fame);
        // A change marks its block, and the next save sends those blocks alone.
        ActorRegistry.partyRecord.setGold(99);
        GameHelper.updateMember(0);
        assertEquals(null, flow(10));
        assertEquals("5,147", game.received.get("setsaveblock").get("block"));
    }

    @Test
    public void firstFetchFindsNoSave() throws Exception {
        assertEquals(null, flow(63));
        assertFalse(ActorRegistry.saveLoaded);
        assertEquals("0", game.received.get("getsaveblock").get("block"));
        // It goes on to the new game's downloads.
        assertEquals("30,31,32,250", game.received.get("getcharapack").get("fid"));
    }

    @Test
    public void errorStatusShowsItsDialogAndKeepsTheBlocksToSend() throws Exception {
        ActorRegistry.markDirty(147);
        game.status = 8;
        assertEquals((Integer) 6, flow(10));
        assertTrue(ActorRegistry.isPending());
        assertEquals(null, game.saves.get("1"));
        // Status 9 asks for the request again: twice, then the retry dialog.
        game.status = 9;
        assertEquals((Integer) 11, flow(10));
        assertEquals(2, DialogManager.getStatusCode());
        assertTrue(ActorRegistry.isPending());
    }

    @Test
    public void blockWithABadSumIsRefused() throws Exception {
        newGameSaved();
        Map<Integer, byte[]> save = game.saves.get("1");
        byte[] party = save.get(147);
        party[party.length - 1]++;
        assertEquals((Integer) 12, flow(63));
        assertFalse(ActorRegistry.saveLoaded);
        assertEquals(-1, ActorRegistry.partyRecord.gold);
        party[party.length - 1]--;
        // Block 0's sum byte: after the 5-byte frame head and the 29-byte header.
        save.get(0)[34]++;
        field("cachedSaveBlock").set(null, null);
        assertEquals((Integer) 11, flow(63));
        assertFalse(ActorRegistry.saveLoaded);
    }

    @Test
    public void revivalReadsTheSaveInItsOwnBlockList() throws Exception {
        // The quest areas' table the boot loads: revival asks for the first 20 areas' blocks, 40 to 59.
        ActorRegistry.areaCount = 20;
        ActorRegistry.areaSectionIds = new int[20];
        Arrays.setAll(ActorRegistry.areaSectionIds, i -> 40 + i);
        newGameSaved();
        assertEquals(null, flow(64));
        assertEquals(1, ActorRegistry.revivalResult);
        assertEquals("town", PartyData.labelText);
    }
}
