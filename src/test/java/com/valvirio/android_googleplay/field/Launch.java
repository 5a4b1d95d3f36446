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
 * frames N, wait MS, tap X Y, hold X Y N (a touch kept for N frames), swipe X1 Y1 X2 Y2, key back|menu|CODE, text WORDS, cancel, shot NAME,
 * restart (the program ends and starts again on the same phone and servers). After each command
 * it prints what the host records: the intents the program started and a dialog it shows.
 * The stand-in server runs for the whole run on the address of the settings (-Dserver.files=DIR
 * serves the files of DIR; -Dserver.gifts lists FieldMenuTest.gifts' item code and present) with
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
        if (System.getProperty("server.gifts") != null) {
            FieldMenuTest.gifts(server);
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
                case "hold": host.hold(Integer.parseInt(arg[0]), Integer.parseInt(arg[1]), Integer.parseInt(arg[2])); break;
                case "swipe": host.swipe(Integer.parseInt(arg[0]), Integer.parseInt(arg[1]),
                        Integer.parseInt(arg[2]), Integer.parseInt(arg[3])); break;
                case "key": host.key(rest.equals("back") ? KeyEvent.KEYCODE_BACK
                        : rest.equals("menu") ? KeyEvent.KEYCODE_MENU : Integer.parseInt(rest)); break;
                case "text": host.answer(rest); break;
                case "cancel": host.answer(null); break;
                case "shot": System.out.println("saved " + host.shot(rest)); break;
                case "restart": host.stop(); host = Host.start(); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown command: " + line);
            }
            record();
        }
        host.stop();
    }
}
