package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import app.game.Painter;
import app.game.Sprite;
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

/** The battle: the low arena's entry to its result, and the rules a turn runs by. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {

    private PlatformServer server;
    private Host host;

    @Before
    public void start() throws Exception {
        server = PlatformServer.start(RuntimeEnvironment.getApplication());
        host = Host.start();
        // The test drives the game's parts itself: no mode of the game runs, no flow, no dialog.
        GameData.setPhase(-1);
        new DialogManager();
        DialogManager.releaseButtons();

        // the game's own loop stays out of the shared state the test sets
        host.engine.paused = true;
        host.idle(50);
        // abilities: id, mp cost, target kind, resist type, hit table row, damage range
        ItemData.load(items(
            new int[] {0, 0, 2, -1, -1, 0, 0},     // the plain attack
            new int[] {1, 5, 2, 3, 4, 30, 30},     // a spell of resist type 3 costing 5 mp
            new int[] {60, 0, 2, -1, -1, 0, 0}));  // a blow that grows with the user's level
        // tables the game's start-up would have loaded from its common data (none loads them yet)
        ActorRegistry.expTable = new int[1][1];
        MapData.load(new byte[8]);
        ActorRegistry.labelTexts = new String[64];
        Arrays.fill(ActorRegistry.labelTexts, "");
        ActorRegistry.icons = ActorRegistry.frameImages = new Sprite[16];
        Character.kindCounts = new int[11];
        Character.initCharacters(templates());
    }

    @After
    public void stop() throws Exception {
        // a paused loop never reaches the frame that ends it
        host.engine.paused = false;
        host.stop();
        server.stop();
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

    /** One monster template, kind 0 index 0. */
    private static byte[] templates() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.write(new byte[] {0, 0, 0, 0});
        out.write(new byte[8 + 2 + 1 + Character.packedSize + 7 + 2]);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /** Puts a level 10 monster in party slot i: hp, attack, guard, speed and a skill. */
    private static void member(int i, int hp, int attack, int guard, int speed, int skill) {
        String name = "m" + i;
        Character c = new Character(i, name, 0, 0, 0, hp, 0, attack, guard, speed, 0, new byte[] {(byte) skill, 0, 0, 0}, null, new int[5], 10);
        MonsterEntry entry = new MonsterEntry();
        entry.character = c;
        entry.text = name;
        ActorRegistry.party[i] = entry;
    }

    /** The low arena's opponent as the server keeps another user's team: 45 shorts a member. */
    private void opponent(int hp, int attack, int guard, int skill, int... resist3) {
        ByteBuffer team = ByteBuffer.allocate(3 + 3 * 90);
        team.position(3);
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

    @Test
    public void lowArenaBattleRunsToAResult() {
        for (int i = 0; i < 3; i++) {
            member(i, 60, 50, 20, 10 + i, 0);
        }
        opponent(20, 1, 0, 0, 0, 0, 0);
        enterLowArena();
        Painter painter = new Painter();
        painter.renderState = new Renderer();
        painter.renderState.canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20000 && !BattleController.update(); frame++) {
            BattleController.draw(painter);
        }
        assertEquals(0, BattleController.winner);
        assertEquals(0, ActorRegistry.battleResult);
        assertTrue(BattleState.isResult());
        for (int i = 0; i < 3; i++) {
            assertTrue(enemy(i).isDead());
            assertTrue(BattleActor.actorQueue.frontRow.getUnit(i).isAlive());
        }
    }

    @Test
    public void spellDamageFollowsResistanceAndPoisonTakesATwentieth() {
        for (int i = 0; i < 3; i++) {
            member(i, 60, 50, 20, 10, 1);
        }
        opponent(200, 1, 0, 0, 1, 3, 0);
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
        opponent(200, 1, 0, 0, 1, 1, 1);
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
        opponent(200, 1, 0, 60, 0, 0, 0);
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
