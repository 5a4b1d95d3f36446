package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import app.game.InputState;
import app.game.Painter;
import com.a.game.Renderer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.server.PlatformServer;

/**
 * The battle: the low arena from its patch on the field (FieldFacility) through the battle to the
 * field again, and the rules a turn runs by.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleTest extends FieldFacility {

    @Before
    public void tables() throws Exception {
        // The test drives the game's parts itself: no mode of the game runs, no flow, no dialog.
        GameData.setPhase(-1);
        DialogManager.releaseButtons();
        // abilities: id, mp cost, target kind, resist type, hit table row, damage range
        ItemData.load(items(
            new int[] {0, 0, 2, -1, -1, 0, 0},     // the plain attack
            new int[] {1, 5, 2, 3, 4, 30, 30},     // a spell of resist type 3 costing 5 mp
            new int[] {60, 0, 2, -1, -1, 0, 0}));  // a blow that grows with the user's level
        // tables the game's start-up would have loaded from its common data (none loads them yet)
        MapData.load(new byte[8]);
        ActorRegistry.labelTexts = new String[64];
        Arrays.fill(ActorRegistry.labelTexts, "");
    }

    @After
    public void settings() {
        BattleMessage.setDelay(0);
    }

    /** The ability table in ItemData.load's layout; ids not given are empty rows. */
    private static byte[] items(int[]... given) throws IOException {
        int[][] rows = new int[given[given.length - 1][0] + 1][7];
        for (int[] r : given) {
            rows[r[0]] = r;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(rows.length);
        for (int i = 0; i < rows.length; i++) {
            int[] r = rows[i];
            out.writeByte(i);
            out.writeShort(0);
            out.writeShort(r[1]);
            out.write(new byte[] {0, (byte) r[2], (byte) r[3], (byte) r[4]});
            out.writeShort(r[5]);
            out.writeShort(r[6]);
            out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1});
            out.writeShort(0);
        }
        return bytes.toByteArray();
    }

    /** Puts a level 10 monster in party slot i (templates 0-0, 0-1, 1-0): hp, attack, guard, speed and a skill. */
    private static void member(int i, int hp, int attack, int guard, int speed, int skill) {
        String name = "m" + i;
        Character c = new Character(i, name, i / 2, i % 2, 0, hp, 0, attack, guard, speed, 0, new byte[] {(byte) skill, 0, 0, 0}, null, new int[5], 10);
        MonsterEntry entry = new MonsterEntry();
        entry.character = c;
        entry.text = name;
        ActorRegistry.party[i] = entry;
        ActorRegistry.partyOrder[i] = i;
    }

    /**
     * The low arena's opponent as the server keeps another user's team (uid 99): the names its
     * user gave, then 45 shorts a member, as the client sends its own; the start command's too
     * (-Dserver.arena).
     */
    static void opponent(PlatformServer server, int hp, int attack, int guard, int skill, int... resist3) {
        ByteBuffer team = ByteBuffer.allocate(3 * 5 + 3 * 90);
        for (String name : new String[] {"Fang", "Claw", "Horn"}) {
            team.put((byte) 4).put(name.getBytes());
        }
        for (int m = 0; m < 3; m++) {
            short[] s = new short[45];
            s[3] = s[4] = (short) hp;
            s[5] = (short) attack;
            s[6] = (short) guard;
            s[7] = 1;
            s[9] = (short) skill;
            s[13 + 3] = (short) resist3[m];
            s[33] = 10;
            for (short v : s) {
                team.putShort(v);
            }
        }
        server.game.teams.computeIfAbsent("arena", k -> new ConcurrentHashMap<String, byte[][]>()).put("99", new byte[][] {team.array(), new byte[0]});
    }

    /** Enters the low arena with party slots 0..2 as the phone does, up to the battle scene. */
    private void enterLowArena() {
        for (int i = 0; i < 3; i++) {
            PartyData.typeTable[0][i] = i;
            PartyData.colorTable[0][i] = i;
        }
        BattleFlow.battleRankExp = new int[] {0};
        BattleFlow.mode = 0;
        ArenaBattle.monsterCount = 3;
        ArenaBattle.equipBanned = 0;
        new DialogManager();
        // the opponent's look pack, made only by the real server: five look bytes, level, exp
        server.game.records.put("getcharapack", new byte[13]);
        BattleFlow.state = 2;
        ActorRegistry.requestedMode = -1;
        for (int i = 0; i < 500 && ActorRegistry.requestedMode != 5; i++) {
            BattleFlow.updateState();
            host.idle(10);
        }
        assertEquals(5, ActorRegistry.requestedMode);
        assertEquals(0, BattleController.fidMask);
        BattleController.open();
    }

    private static BattleActor enemy(int i) {
        return BattleActor.actorQueue.backRow.getUnit(i);
    }

    /** One turn of b for owner, as BattleController runs it. */
    private static void turn(BattleBehavior b, BattleActor owner) {
        b.owner = owner;
        b.prepareTurn();
        for (int i = 0; i < 1000 && !b.runStep(); i++) {
        }
    }

    /** Key presses, each a frame of the field's loop then an empty one: O ok, D down. */
    private void keys(String keys) {
        for (String k : keys.split(" ")) {
            tick(k.equals("O") ? OK : 19);
            tick();
        }
    }

    /** One frame of the game's loop (GameData's tick, its draw) with button ids held. */
    private static void frame(GameData game, int... buttons) {
        for (int b : buttons) {
            InputState.press(b);
        }
        InputState.update();
        game.onResume();
        for (int b : buttons) {
            InputState.release(b);
        }
    }

    @Test
    public void lowArenaFromItsPatchThroughABattleTheKeysAdvanceBackToTheField() throws Exception {
        for (int i = 0; i < 3; i++) {
            member(i, 60, 50, 20, 10 + i, 0);
            PartyData.typeTable[0][i] = 255;
        }
        ActorRegistry.partyCount = 3;
        // as a start leaves it: the arena counts the party itself
        ActorRegistry.candidateCount = 0;
        // a full player's rank and plays, as the server gives them (a trial player stays at rank 0)
        PartyData.battleRank = 1;
        PartyData.stamina = 5;
        opponent(server, 20, 1, 0, 0, 0, 0, 0);
        server.game.records.put("getcharapack", new byte[13]);
        enterFacility(4);
        // the arena's patch set field flag 22, under which the plays refill
        assertFalse(FieldMap.isRunning());
        for (int i = 0; i < 200 && BattleCommands.findWindow(600) < 0; i++) {
            host.idle(10);
            tick();
        }
        // the stage list: a rank to try per rank reached (one), the others "-", then Leave
        assertTrue(String.join("|", rows(600)).startsWith("Rank 1|-|-|-|-|-|-|-|-|"));
        // rank 1; slot 1 gets the list's first monster, slot 2 its second, slot 3 its third;
        // the entry row; yes
        keys("O O D O O D O D D O O D D O D D D O O D D D O O");
        for (int i = 0; i < 200 && ActorRegistry.requestedMode != 5; i++) {
            host.idle(10);
            tick();
        }
        assertEquals(5, ActorRegistry.requestedMode);
        assertEquals("m2", BattleController.playerNames[2]);
        // The game's loop takes the field's request: the battle, its messages waiting for a key
        // (the slowest message speed); without one it stays at its first.
        BattleMessage.setDelay(7);
        GameData game = new GameData();
        GameData.setPhase(GameData.FIELD);
        for (int i = 0; i < 100; i++) {
            frame(game);
        }
        assertEquals(GameData.BATTLE, GameData.phase);
        assertEquals(1, BattleController.getTurnCount());
        for (int i = 0; i < 5000 && GameData.phase == GameData.BATTLE; i++) {
            frame(game, OK);
            frame(game);
        }
        assertEquals(GameData.FIELD, GameData.phase);
        assertEquals(0, ActorRegistry.battleResult);
        for (int i = 0; i < 3; i++) {
            assertTrue(enemy(i).isDead());
        }
        // back on the field, the arena's scene is over and asks for no battle again
        for (int i = 0; i < 10; i++) {
            frame(game);
        }
        assertEquals(-1, ActorRegistry.requestedMode);
        assertEquals(GameData.FIELD, GameData.phase);
        assertEquals(0, BattleFlow.state);
    }

    @Test
    public void aNewGamesPartyHasHpAndWinsTheLowArenaWithTheShippedAttack() {
        // the shipped skill and monster tables, as the game's start loads them
        ItemData.load(ActorRegistry.loadFile("Skill.bin"));
        Character.kindCounts = new int[11];
        Character.initCharacters(ActorRegistry.loadFile("Monster.bin"));
        // the starter pick's first pair and the present's monster (kind 1, number 12), as a new game gains them
        int[][] gained = {MonsterSelectScene.selectTable[0], MonsterSelectScene.selectTable[1], {1, 12}};
        for (int i = 0; i < 3; i++) {
            ActorRegistry.party[i] = ActorRegistry.createMonster("m" + i, gained[i][0], gained[i][1]);
            assertTrue(ActorRegistry.party[i].character.maxHp > 0);
        }
        opponent(server, 20, 1, 0, 0, 0, 0, 0);
        enterLowArena();
        // each card's "Lv:" is its monster's level: a new game's monsters are level 1
        for (int i = 0; i < 3; i++) {
            assertEquals(1, BattleActor.actorQueue.frontRow.getUnit(i).level);
        }
        for (int i = 0; i < 5000 && !BattleController.update(); i++) {
        }
        assertEquals(0, ActorRegistry.battleResult);
        for (int i = 0; i < 3; i++) {
            assertTrue(enemy(i).isDead());
        }
    }

    /**
     * As an arena or a duel leaves its match once the opponent's team is read and no portrait is
     * to fetch: battle kind kind, the player's slots 0-2 against a weak team of three.
     */
    private static void weakOpponent(int kind) {
        BattleController.selectedCount = BattleController.otherCount = 3;
        for (int i = 0; i < 3; i++) {
            BattleController.selectedCardIds[i] = i;
            BattleController.enemyData[i] = new short[30];
            BattleController.enemyData[i][4] = 20;
            BattleController.enemyData[i][18] = 10;
        }
        BattleController.startBattle(BattleController.buildBattleData(kind, 0), 0);
        BattleController.fidMask = 0;
    }

    /** Frames of the game's loop, from the field, until the notice that ends the game shows. */
    private static void untilNotice() {
        GameData game = new GameData();
        GameData.setPhase(GameData.FIELD);
        for (int i = 0; i < 10000 && SocialTest.dialog() == null; i++) {
            frame(game);
        }
    }

    @Test
    public void highArenaAsksForTheBattleWithItsModeAndItsEndSendsTheResult() throws Exception {
        for (int i = 0; i < 3; i++) {
            member(i, 60, 50, 20, 10 + i, 0);
            PartyData.typeTable[1][i] = i;
            PartyData.colorTable[1][i] = i;
        }
        enterFacility(5);
        for (int i = 0; i < 200 && BattleCommands.findWindow(1100) < 0; i++) {
            host.idle(10);
            tick();
        }
        weakOpponent(2);
        ArenaBattle.query = "uid=1&otheruid=2";
        ArenaBattle.phase = 6;
        untilNotice();
        assertEquals(0, ActorRegistry.battleResult);
        for (int i = 0; i < 3; i++) {
            assertTrue(enemy(i).isDead());
        }
        // the won battle's result goes up with its query (flow 47), which the trial stops at its notice
        assertEquals("uid=1&otheruid=2&arenatype=0&result=0", BattleController.requestUrl);
        assertEquals("体験版ではご利用になれません。", SocialTest.dialog());
        assertEquals(null, server.game.received.get("sethigharenaresult"));
        // the arena's scene ended as it asked for the battle
        assertEquals(-1, ActorRegistry.requestedMode);
        assertFalse(BattleCommands.isActive());
    }

    @Test
    public void aDuelsEndSendsItsResultWhichTheTrialStopsAtItsNotice() {
        for (int i = 0; i < 3; i++) {
            member(i, 60, 50, 20, 10 + i, 0);
        }
        // as the visit's duel (ShopState) asks for the battle
        weakOpponent(9);
        DuelFlowController.requestUrl = "uid=1&otheruid=3";
        ActorRegistry.setResult(-1);
        ActorRegistry.changeScene(5);
        untilNotice();
        assertEquals("uid=1&otheruid=3&result=0", BattleController.requestUrl);
        assertEquals("体験版ではご利用になれません。", SocialTest.dialog());
        assertEquals(null, server.game.received.get("setduelresult"));
    }

    @Test
    public void theThirdHighArenasMenuListsNextPeriodsRulesAndItsThirdRowOpensTheHelp() throws Exception {
        enterFacility(21);
        for (int i = 0; i < 200 && BattleCommands.findWindow(1100) < 0; i++) {
            host.idle(10);
            tick();
        }
        assertArrayEquals(new String[] {"This period's results", "Next period's rules", "Help", "Leave"}, rows(1100));
        keys("D D O");
        assertTrue(BattleCommands.findWindow(1145) >= 0);
    }

    @Test
    public void highArenaResultsReadTheRuleAndTooFewMonstersAreTold() throws Exception {
        member(0, 60, 50, 20, 10, 0);
        ActorRegistry.partyCount = 1;
        // counts left from an earlier arena: the arena reads the rule and counts the party itself
        ArenaBattle.monsterCount = 3;
        ActorRegistry.ownedCount = 2;
        server.game.arenaMonsters = 2;
        enterFacility(5);
        for (int i = 0; i < 200 && BattleCommands.findWindow(1100) < 0; i++) {
            host.idle(10);
            tick();
        }
        // the first high arena (arenaType 0) has no next period's rules
        assertArrayEquals(new String[] {"This period's results", "Help", "Leave"}, rows(1100));
        // this period's results (the menu's first row)
        keys("O");
        for (int i = 0; i < 200 && BattleCommands.findWindow(1121) < 0; i++) {
            host.idle(10);
            tick();
        }
        assertEquals(2, ArenaBattle.monsterCount);
        ArenaBattle.onSelect(1101, 0);
        tick();
        assertTrue(BattleCommands.findWindow(1124) >= 0);
    }

    @Test
    public void spellDamageFollowsResistanceAndPoisonTakesATwentieth() {
        for (int i = 0; i < 3; i++) {
            member(i, 60, 50, 20, 10, 1);
        }
        opponent(server, 200, 1, 0, 0, 1, 3, 0);
        enterLowArena();
        BattleActor me = BattleActor.actorQueue;
        BattleBehavior spell = me.findCommandById(1);
        spell.owner = me;
        // resist level 1 lets 80% of the spell's 30 through, level 3 none
        spell.target = enemy(0);
        spell.performAttack();
        assertEquals(200 - 24, enemy(0).currentHp);
        spell.target = enemy(1);
        spell.performAttack();
        assertEquals(200, enemy(1).currentHp);

        BattleBehavior attack = me.baseCommands[0];
        attack.owner = me;
        attack.target = enemy(2);
        assertEquals(16, attack.tryApplyStatus(1));
        assertTrue(BattleCommandState.canPerform(5, enemy(2)));
        turn(BattleBehavior.getBehavior(5), enemy(2));
        assertEquals(200 - 10, enemy(2).currentHp);
    }

    @Test
    public void noMpNoSpell() {
        for (int i = 0; i < 3; i++) {
            member(i, 60, 50, 20, 10, 1);
        }
        opponent(server, 200, 1, 0, 0, 1, 1, 1);
        enterLowArena();
        BattleActor me = BattleActor.actorQueue;
        BattleBehavior spell = me.findCommandById(1);
        me.currentMp = 0;
        me.refreshCommand();
        assertEquals(0, me.currentCommand.getIndex());

        me.currentCommand = spell;
        me.selectCommand();
        turn(spell, me);
        assertEquals(0, me.currentMp);
        for (int i = 0; i < 3; i++) {
            assertEquals(200, enemy(i).currentHp);
        }

        me.currentMp = 7;
        me.selectCommand();
        turn(spell, me);
        assertEquals(2, me.currentMp);
        assertEquals(3 * 200 - 24, enemy(0).currentHp + enemy(1).currentHp + enemy(2).currentHp);
    }

    @Test
    public void levelScaledBlowsFollowTheRecordsLevel() {
        for (int i = 0; i < 3; i++) {
            member(i, 200, 1, 0, 10, 60);
        }
        opponent(server, 200, 1, 0, 60, 0, 0, 0);
        enterLowArena();
        // Both sides' records carry level 10 (the arena party's level row): 3 * 10 + 10 = 40, give
        // or take 15%.
        BattleActor[] users = {BattleActor.actorQueue, enemy(0)};
        for (BattleActor user : users) {
            BattleBehavior blow = user.findCommandById(60);
            blow.owner = user;
            blow.target = user.backRow.getUnit(1);
            blow.performAttack();
            int dealt = 200 - blow.target.currentHp;
            assertTrue("dealt " + dealt, dealt >= 34 && dealt <= 46);
        }
    }
}
