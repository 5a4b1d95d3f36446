package com.valvirio.android_googleplay.field;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import app.game.GameView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.billing.StandInBillingService;
import standin.server.PlatformServer;

/**
 * The README's start command: runs the program on the host phone from its launcher and plays a
 * script of input, saving what the screen shows under target/screens/. The script comes from
 * -Dscript="..." or the file -Dscript.file=...; commands are separated by ';' or new lines:
 * frames N, wait MS, tap X Y, hold X Y N (a touch kept for N frames), walk X Y (the pad held toward
 * the player's half-cell X Y until the player stands there or a scene opens), swipe X1 Y1 X2 Y2, key back|menu|CODE, text WORDS, cancel, shot NAME,
 * pause, resume (the Activity's lifecycle), restart (the program ends and starts again on the same
 * phone and servers). A shot prints the game's tick it was taken at. After each command
 * it prints what the host records: the intents the program started and a dialog it shows.
 * The stand-in server runs for the whole run on the address of the settings (-Dserver.files=DIR
 * serves the files of DIR; -Dserver.gifts lists FieldMenuTest.gifts' item code and present;
 * -Dserver.quests has the time check hand out a dark quest; -Dserver.visit keeps another user's
 * save, SocialTest.town's "Rivalton", uid 2; -Dserver.shop has the monster shop list
 * MonsterShopTest.serveList's two monsters, the first free, the second for 100; -Dserver.arena keeps another user's low-arena team,
 * BattleTest.opponent's, uid 99, and its monsters' portrait) with
 * the data a first start fetches, the phone has a Google account, and
 * the billing stand-in answers the host's service binds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "frames 10; shot start");
        String file = System.getProperty("script.file");
        if (file != null) {
            script = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
        }
        Application app = RuntimeEnvironment.getApplication();
        PlatformServer server = PlatformServer.start(app);
        NewGameTest.newPhone(app, server);
        if (System.getProperty("server.files") != null) {
            server.load(new File(System.getProperty("server.files")));
        }
        if (System.getProperty("server.quests") != null) {
            server.game.darkQuestOffer = true;
        }
        if (System.getProperty("server.visit") != null) {
            SocialTest.town(server, "Rivalton");
        }
        if (System.getProperty("server.gifts") != null) {
            FieldMenuTest.gifts(server);
        }
        if (System.getProperty("server.shop") != null) {
            MonsterShopTest.serveList(server, 0, 100);
        }
        if (System.getProperty("server.arena") != null) {
            BattleTest.opponent(server, 20, 1, 0, 0, 0, 0, 0);
            // and a plain portrait of its monsters (kind 0, number 0), as of the starter pick's
            server.game.monsterImages.put("0,0", server.game.monsterImages.get("0,1"));
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StandInBillingService.class),
                Robolectric.setupService(StandInBillingService.class).onBind(null));
        try {
            play(script);
        } finally {
            server.stop();
        }
    }

    private Dialog shown;

    /** Prints what the host records of the program's outside calls: started intents, a new dialog. */
    private void record() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started " + i.getAction() + " " + i.getDataString());
        }
        Dialog dialog = MtxLauncher.currentDialog;
        if (dialog != shown && dialog != null && dialog.isShowing()) {
            System.out.println("dialog " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle()
                    + ": " + shadowOf((AlertDialog) dialog).getMessage() : "web " + GameView.statusText));
        }
        shown = dialog;
    }

    /**
     * Walks the player to half-cell (x, y) by the on-screen pad (centred at 144 336), x first:
     * each touch on the pad's arm is lifted once the player has stepped, as a player lifts the
     * finger on seeing the figure move, and a step past the cell is walked back. It ends when a
     * scene takes the field (the patch stepped on) or after 20 s.
     */
    private static void walk(Host host, int x, int y) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline && (int) FieldEventTest.get("chapter") == 0) {
            int[] player = ((int[][]) FieldEventTest.get("actorStates"))[0];
            int dx = Integer.signum(x - player[2]), dy = dx != 0 ? 0 : Integer.signum(y - player[3]);
            if (dx == 0 && dy == 0) {
                break;
            }
            int from = player[2] + player[3];
            long now = android.os.SystemClock.uptimeMillis();
            host.engine.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 144 + 86 * dx, 336 + 86 * dy, 0));
            for (long until = System.currentTimeMillis() + 2000; System.currentTimeMillis() < until
                    && player[2] + player[3] == from && (int) FieldEventTest.get("chapter") == 0; ) {
                host.idle(1);
            }
            // a scene that took the field has put its windows where the finger is: it leaves them
            int lift = (int) FieldEventTest.get("chapter") == 0 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_CANCEL;
            host.engine.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, lift, 144 + 86 * dx, 336 + 86 * dy, 0));
            host.frames(2);
        }
    }

    private void play(String script) throws Exception {
        Host host = Host.start();
        for (String line : script.split("[;\n]")) {
            String[] word = line.trim().split("\\s+", 2);
            String rest = word.length > 1 ? word[1] : "";
            String[] arg = rest.split("\\s+");
            switch (word[0]) {
                case "frames": host.frames(Integer.parseInt(arg[0])); break;
                case "wait": host.idle(Integer.parseInt(arg[0])); break;
                case "tap": host.tap(Integer.parseInt(arg[0]), Integer.parseInt(arg[1])); break;
                case "walk": walk(host, Integer.parseInt(arg[0]), Integer.parseInt(arg[1])); break;
                case "hold": host.hold(Integer.parseInt(arg[0]), Integer.parseInt(arg[1]), Integer.parseInt(arg[2])); break;
                case "swipe": host.swipe(Integer.parseInt(arg[0]), Integer.parseInt(arg[1]),
                        Integer.parseInt(arg[2]), Integer.parseInt(arg[3])); break;
                case "key": host.key(rest.equals("back") ? KeyEvent.KEYCODE_BACK
                        : rest.equals("menu") ? KeyEvent.KEYCODE_MENU : Integer.parseInt(rest)); break;
                case "text": host.answer(rest); break;
                case "cancel": host.answer(null); break;
                case "shot": System.out.println("saved " + host.shot(rest) + " at tick " + ActorRegistry.frameCount); break;
                case "pause": host.controller.pause(); break;
                case "resume": host.controller.resume(); break;
                case "restart": host.stop(); host = Host.start(); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown command: " + line);
            }
            record();
        }
        host.stop();
    }
}
