package com.valvirio.android_googleplay.field;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import app.billing.PurchaseFlow;
import app.game.InputState;
import app.game.Painter;
import com.a.game.Renderer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.server.PlatformServer;

/**
 * The field's facilities (tools/mkfield.py's map 0: the patch at cell (1 + n, 2) runs opcode 44
 * with sub-code n), driven as FieldMenuTest drives the field; the tests extend this.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class FieldFacility {

    static final int OK = 20, UP = 2;

    Host host;
    PlatformServer server;
    final Bitmap frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
    final Painter painter = new Painter();

    @Before
    public void start() throws Exception {
        server = PlatformServer.start(RuntimeEnvironment.getApplication());
        host = Host.start();
        host.engine.paused = true;
        host.idle(50);
        Renderer renderer = new Renderer();
        renderer.canvas = new Canvas(frame);
        painter.renderState = renderer;
        ActorRegistry.padEnabled = true;
        new DialogManager();
        new FieldMap();
        ActorRegistry.purchaseFlow = new PurchaseFlow(host.launcher, new SignatureCheckTask());
        ServerUtil.setDeviceKey("1");
        // monsters of kind 0 indices 0-1, kind 1 indices 0-12
        int[] kinds = new int[15];
        String[] names = new String[15];
        for (int i = 0; i < 15; i++) {
            kinds[i] = i < 2 ? 0 : 1;
            names[i] = kinds[i] + "-" + (i < 2 ? i : i - 2);
        }
        loadTables(kinds, names);
        BattleCommands.closeAll();
        FieldMap.reset(false);
        FieldMap.loadFieldData();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        host.engine.paused = false;
        host.stop();
    }

    /**
     * The skill and monster tables in place of the program's (Skill.bin, Monster.bin): skill 0
     * (none) alone; monster i of level 2, kind kinds[i], the next index of its kind, named names[i].
     */
    static void loadTables(int[] kinds, String[] names) throws Exception {
        byte[] items = new byte[29];
        items[1] = 1;
        items[26] = -1;
        ItemData.load(items);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        out.writeShort(kinds.length);
        int[] next = new int[11];
        for (int i = 0; i < kinds.length; i++) {
            out.write(new byte[] {(byte) kinds[i], (byte) next[kinds[i]]++});
            out.writeUTF(names[i]);
            byte[] rest = new byte[27];
            rest[16] = 2;
            out.write(rest);
        }
        Character.kindCounts = new int[11];
        Character.initCharacters(table.toByteArray());
        ActorRegistry.expTable = new int[1][100];
    }

    /** One loop frame with key button ids held. */
    void tick(int... buttons) {
        for (int b : buttons) {
            InputState.press(b);
        }
        InputState.update();
        FieldMap.refreshStatus();
        for (int b : buttons) {
            InputState.release(b);
        }
        FieldMap.drawScreen(painter);
    }

    /** The rows window id shows, as BattleCommands draws them (a list's from its scene's data). */
    static String[] rows(int id) throws Exception {
        java.lang.reflect.Method commands = BattleCommands.class.getDeclaredMethod("commands", int.class);
        commands.setAccessible(true);
        return (String[]) commands.invoke(null, id);
    }

    /** Puts the player below facility n's patch and walks up onto it. */
    void enterFacility(int n) throws Exception {
        Field f = FieldMap.class.getDeclaredField("actorStates");
        f.setAccessible(true);
        int[] player = ((int[][]) f.get(null))[0];
        player[2] = 2 + 2 * n;
        player[3] = 7;
        InputState.press(UP);
        for (int i = 0; i < 8 && !BattleCommands.isActive(); i++) {
            tick();
        }
        InputState.release(UP);
        tick();
    }
}
