package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirio.android_googleplay.dqmw.ShopState;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.server.GameServer;

/**
 * The social boards the field opens: the duel board (44/22), the request board (44/19), a visit (44/14);
 * and the flows nothing in the tree opens yet, run as the loop runs them: medals (261), the egg
 * exchange (65 with an egg picked), a revival message (64).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest extends FieldFacility {

    /** A key frame, then frames (letting the stand-in answer) until done holds. */
    void run(BooleanSupplier done, int... keys) {
        tick(keys);
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.idle(20);
            tick();
        }
    }

    static Object state(String name) {
        try {
            java.lang.reflect.Field field = DialogManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the dialog DialogManager shows (type 1: the one that ends the game), or null. */
    static String dialog() {
        return (int) state("dialogType") == 1 ? String.join("", (String[]) state("labels")) : null;
    }

    @Test
    public void duelBoardGivesNoRewardWithoutOneAndEntersThePartyAsTheHostsDuelTeam() throws Exception {
        server.game.duelHost = 77;
        enterFacility(22);
        run(() -> BattleCommands.findWindow(2000) >= 0);
        assertEquals("77", server.game.received.get("getdueldata").get("hostid"));
        // "Receive the reward" with none to receive: nothing is recorded, the board stays
        BattleCommands.setCursor(2000, 1);
        run(() -> server.game.received.containsKey("getduelreward") && (int) state("requestCode") == 0, OK);
        assertTrue(BattleCommands.findWindow(2000) >= 0);
        assertEquals("77", server.game.received.get("getduelreward").get("hostid"));
        assertTrue(!ActorRegistry.slotUsed[147]);
        tick();
        BattleCommands.setCursor(2000, 0);
        // the stand-in makes the board's map before it keeps the team in it
        run(() -> !server.game.teams.getOrDefault("duel", java.util.Collections.emptyMap()).isEmpty(), OK);
        assertTrue(server.game.teams.get("duel").containsKey(server.game.received.get("setduelteam").get("uid")));
        assertEquals(417, server.game.teams.get("duel").values().iterator().next()[0].length);
    }

    /** Picks the mission named name on the open request list. */
    void pickMission(String name, BooleanSupplier done) {
        BattleCommands.setCursor(1351, java.util.Arrays.asList(ItemUseFlow.missions()).indexOf(name));
        run(done, OK);
    }

    @Test
    public void requestBoardTellsOfARequestOverAndTheTrialStopsAMetOnesReward() throws Exception {
        // the board is loaded before the server's date is known: "Old" ended before it
        server.game.missions.clear();
        server.game.missions.add(GameServer.mission(3, Integer.MAX_VALUE, "Open"));
        server.game.missions.add(GameServer.mission(4, 0, "Old"));
        enterFacility(19);
        run(() -> BattleCommands.findWindow(1350) >= 0);
        run(() -> BattleCommands.findWindow(1351) >= 0, OK);
        assertEquals(2, ItemUseFlow.missions().length);
        pickMission("Old", () -> BattleCommands.findWindow(1356) >= 0);
        run(() -> BattleCommands.findWindow(1386) >= 0, OK);
        run(() -> !BattleCommands.isActive(), OK);
        assertEquals(null, server.game.received.get("setreward"));
        // back on the board, with the date known, only "Open" is listed
        enterFacility(19);
        run(() -> BattleCommands.findWindow(1350) >= 0);
        run(() -> BattleCommands.findWindow(1351) >= 0, OK);
        assertEquals(1, ItemUseFlow.missions().length);
        pickMission("Open", () -> BattleCommands.findWindow(1356) >= 0);
        // its reward goes through the billing sync first, which the trial refuses
        run(() -> dialog() != null, OK);
        assertEquals("体験版ではご利用になれません。", dialog());
        assertEquals(4, ItemUseFlow.state);
        assertEquals(null, server.game.received.get("setreward"));
    }

    /** Another user's save (uid 2), as the client writes its own: town name, no monsters. */
    static void town(standin.server.PlatformServer server, String name) {
        String town = PartyData.labelText;
        PartyData.labelText = name;
        java.util.Map<Integer, byte[]> save = new java.util.concurrent.ConcurrentHashMap<Integer, byte[]>();
        for (int block : new int[] {0, 5, 16, 144}) {
            save.put(block, ActorRegistry.getSlotData(block));
        }
        PartyData.labelText = town;
        server.game.saves.put("2", save);
    }

    /** The visit menu (44/14) with this many visits left today. */
    private void openVisitMenu(int visits) throws Exception {
        // the farm's map table, which GameData's init loads (FieldFacility runs no init)
        MapData.load(new byte[8]);
        PartyData.maxSlots = visits;
        enterFacility(14);
        run(() -> BattleCommands.findWindow(1900) >= 0);
    }

    @Test
    public void aVisitNeedsAVisitLeftThenFindsAnotherTownAndTheTrialStopsIt() throws Exception {
        town(server, "Rivalton");
        // no visit left today and no item that gives more: told so, nothing is asked
        openVisitMenu(0);
        run(() -> BattleCommands.getMessage(4095).length() > 0, OK);
        assertEquals(BattleCommands.getMessage(3), BattleCommands.getMessage(4095));
        run(() -> BattleCommands.findWindow(4095) < 0, OK);
        assertEquals(-1, BattleCommands.findWindow(1926));
        // a day later: a town is found, its blocks fetched, and the visit itself is the full version's
        PartyData.maxSlots = 3;
        run(() -> BattleCommands.findWindow(1926) >= 0, OK);
        // the question opens on No; yes
        BattleCommands.setCursor(1926, 0);
        run(() -> dialog() != null, OK);
        assertEquals("2", server.game.received.get("getanothersaveblock").get("nuid"));
        assertEquals("Rivalton", ShopState.visitedName);
        assertEquals("体験版ではご利用になれません。", dialog());
        assertEquals(null, server.game.received.get("uservisit"));
    }

    @Test
    public void theIdWindowBacksOutToTheVisitMenu() throws Exception {
        openVisitMenu(3);
        // "Enter an ID" (row 3), then back: the menu again, on that row
        tick(8);
        tick(8);
        tick(8);
        run(() -> BattleCommands.findWindow(1902) >= 0, OK);
        // its note first, then the window
        run(() -> BattleCommands.findWindow(4095) < 0, OK);
        run(() -> BattleCommands.findWindow(1902) < 0, 21);
        assertEquals(-1, BattleCommands.findWindow(1902));
        assertTrue(BattleCommands.findWindow(1900) >= 0);
        assertEquals(3, BattleCommands.getCursor(1900));
    }

    @Test
    public void anIdIsAskedForAndItsTownFoundThenTheTrialStopsTheVisit() throws Exception {
        town(server, "Rivalton");
        openVisitMenu(3);
        BattleCommands.setCursor(1900, 3);
        run(() -> BattleCommands.findWindow(1902) >= 0, OK);
        run(() -> BattleCommands.findWindow(4095) < 0, OK);
        // a pick on the ID window asks for the ID; the answer looks that user up
        run(() -> app.game.GameView.pendingDialog1, OK);
        assertEquals("ID入力", app.game.GameView.dialogTitle);
        app.game.GameView.dialogMessage = "2";
        app.game.GameView.pendingDialog1 = false;
        run(() -> BattleCommands.findWindow(1925) >= 0);
        assertEquals("2", server.game.received.get("getvisitinfo").get("nuid"));
        assertEquals("Rivalton", ShopState.visitedName);
        // yes visits that ID, which the trial stops
        run(() -> dialog() != null, OK);
        assertEquals(2, ShopState.entityId);
        assertEquals("体験版ではご利用になれません。", dialog());
    }

    @Test
    public void theTownMenusThirdChoiceAsksToAddItToTheFavouritesAndNoAddsNothing() throws Exception {
        MapData.load(new byte[8]);
        enterFacility(16);
        run(() -> BattleCommands.findWindow(1914) >= 0);
        BattleCommands.setCursor(1914, 2);
        run(() -> BattleCommands.findWindow(1920) >= 0, OK);
        assertTrue(BattleCommands.findWindow(1920) >= 0);
        BattleCommands.setCursor(1920, 1);
        run(() -> !BattleCommands.isActive(), OK);
        assertEquals(null, server.game.received.get("addfavorite"));
    }

    /** Runs flow n as the loop does, processState a tick, until it is done or a dialog holds it. */
    void flow(int n) {
        DialogManager.setScene(n);
        for (int i = 0; i < 500 && DialogManager.processState() && (int) state("dialogType") == 0; i++) {
            host.idle(10);
        }
    }

    @Test
    public void theTrialAsksForNoMedalsAndReadsThemAsNone() throws Exception {
        server.game.medals.put("1", new int[] {1, 2, 3, 4, 5});
        PartyData.slotFlags[0] = 7;
        ActorRegistry.hasMedal = true;
        flow(261);
        ActorRegistry.hasMedal = false;
        assertEquals(null, server.game.received.get("getmedal"));
        assertEquals(0, PartyData.slotFlags[0]);
        // then the flow goes on to the game parameters, as after a reply
        assertTrue(server.game.received.containsKey("getgameparam"));
    }

    @Test
    public void anEggExchangeIsVerifiedThenEndsAtTheTrialNotice() throws Exception {
        DialogManager.cursorY = 2;
        flow(65);
        DialogManager.cursorY = -1;
        assertTrue(server.game.received.containsKey("verifysaveblock"));
        assertEquals("体験版ではご利用になれません。", dialog());
        assertEquals(null, server.game.received.get("exchangeegg"));
    }

    @Test
    public void aRevivalMessageWithNoSaveKeptIsAnsweredSo() throws Exception {
        ActorRegistry.revivalMessage = "again";
        flow(64);
        // the request marked the whole save for the next upload, which no test here makes
        java.util.Arrays.fill(ActorRegistry.slotUsed, false);
        assertEquals("again", server.game.received.get("sendrevivalmsg").get("msg"));
        assertEquals(101, ActorRegistry.revivalResult);
    }
}
