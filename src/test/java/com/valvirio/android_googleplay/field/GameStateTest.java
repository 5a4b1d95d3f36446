package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirio.android_googleplay.dqmw.Util;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The global state's save blocks and data files, through the game code that marks, uploads and loads them. */
@RunWith(RobolectricTestRunner.class)
public class GameStateTest {

    @Test
    public void markedBlocksGoUpAndReadBackIntoTheState() {
        // A reply to the last upload cleared the marks: the next one lists no block and no binary.
        ActorRegistry.finishLoad();
        assertEquals("0", DialogManager.buildBinaryQuery());

        AlchemyController.historyCount = 0;
        AlchemyController.addToHistory(30);
        AlchemyController.addToHistory(12);
        PartyData.gold = 0;
        Util.addGold(1234);
        // the battle rank and its points, as the arenas read them
        PartyData.battleRank = 3;
        PartyData.battlePoint = 42;
        PartyData.waitTime = 0;
        PartyData.advanceWait();
        String[] query = DialogManager.buildBinaryQuery().split("&");
        assertEquals("12,35,39", query[0]);
        byte[] alchemy = UrlBase64Decoder.decode(query[1].substring("binary1=".length()));
        byte[] status = UrlBase64Decoder.decode(query[2].substring("binary2=".length()));
        byte[] versionUp = UrlBase64Decoder.decode(query[3].substring("binary3=".length()));

        // What went up is what the save parser reads back into the state.
        AlchemyController.historyCount = 0;
        PartyData.gold = PartyData.battleRank = PartyData.battlePoint = 0;
        PartyData.waitTime = 0;
        assertEquals(alchemy.length, new AlchemyBlock().parse("[12]:", alchemy, 0));
        assertEquals(2, AlchemyController.historyCount);
        assertEquals(12, AlchemyController.history[0]);
        assertEquals(30, AlchemyController.history[1]);
        assertEquals(status.length, new HeaderReader().read("[35]:", status, 0));
        assertEquals(1234, PartyData.gold);
        assertEquals(3, PartyData.battleRank);
        assertEquals(42, PartyData.battlePoint);
        assertEquals(versionUp.length, new FullSaveReader().read("[39]:", versionUp, 0));
        assertEquals(20, PartyData.waitTime);
        ActorRegistry.finishLoad();
    }

    @Test
    public void dataFilesAreReadFromTheAssets() throws Exception {
        Host host = Host.start();
        try {
            ActorRegistry.errorFlag = false;
            MessageLoader2.pendingRequest = 0;
            MessageLoader2.loadMessageByType();
            assertEquals("Yes|No", BattleCommands.getMessage(442));
            assertFalse(ActorRegistry.errorFlag);

            // The low arena's rank table ships with its texts: the arena opens on them and, with
            // no monsters, says it wants three.
            BattleFlow.battleRankExp = null;
            PartyData.battleRank = 0;
            ActorRegistry.candidateCount = 0;
            assertTrue(BattleFlow.loadLowArena());
            assertEquals(10, BattleFlow.battleRankExp.length);
            assertTrue(BattleCommands.findWindow(620) >= 0);
            assertFalse(ActorRegistry.errorFlag);
        } finally {
            host.stop();
        }
    }
}
