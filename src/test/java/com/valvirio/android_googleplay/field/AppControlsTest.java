package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import app.game.MediaClip;
import app.game.SoundManager;
import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's own controls as the phone drives them: Back and the quit dialog, the Activity's pause
 * and resume, and the help page the high arena opens (field opcode 44, sub-code 5).
 */
@RunWith(RobolectricTestRunner.class)
public class AppControlsTest extends FieldFacility {

    static final int DOWN = 8;

    /** The loop runs the field as the game does once the boot has entered it. */
    private void runField() {
        GameData.setPhase(GameData.FIELD);
        host.engine.paused = false;
        host.frames(3);
    }

    @Test
    public void backAsksBeforeQuittingAndNoGoesOnPlaying() {
        runField();
        host.key(android.view.KeyEvent.KEYCODE_BACK);
        Dialog dialog = host.dialog();
        // a second press while it opens opens no second dialog
        host.key(android.view.KeyEvent.KEYCODE_BACK);
        host.idle(100);
        assertTrue(dialog.isShowing());
        assertEquals(dialog, MtxLauncher.currentDialog);
        // the loop holds the game while the dialog asks: no tick runs
        int ticks = ActorRegistry.frameCount;
        host.idle(300);
        assertEquals(ticks, ActorRegistry.frameCount);
        host.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        host.frames(3);
        assertTrue(ActorRegistry.frameCount > ticks);
        assertEquals(GameData.FIELD, GameData.phase);
        assertFalse(host.launcher.isFinishing());
    }

    @Test
    public void yesEndsTheApp() {
        runField();
        host.key(android.view.KeyEvent.KEYCODE_BACK);
        Dialog dialog = host.dialog();
        assertEquals(0, exitStatus(() -> host.click(dialog, AlertDialog.BUTTON_POSITIVE)));
        assertEquals(-1, GameData.phase);
        assertTrue(host.launcher.isFinishing());
    }

    /** Runs r and returns the status it ended the process with: System.exit is caught. */
    private static int exitStatus(Runnable r) {
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            r.run();
        } catch (SecurityException e) {
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    @Test
    public void pauseStopsTheLoopAndItsMusicAndResumeStartsThemAgain() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File pack = File.createTempFile("music", ".bin");
        try (FileOutputStream out = new FileOutputStream(pack)) {
            out.write(new byte[64]);
        }
        ActorRegistry.musics[1] = new MediaClip(pack.getPath(), 16, 32);
        try {
            ActorRegistry.changeMode(1);
            runField();
            assertTrue(SoundManager.playing[1]);
            host.controller.pause();
            assertFalse(SoundManager.playing[1]);
            host.idle(100);
            int frames = host.screen.frames;
            int ticks = ActorRegistry.frameCount;
            host.idle(300);
            assertEquals(frames, host.screen.frames);
            assertEquals(ticks, ActorRegistry.frameCount);
            host.controller.resume();
            host.frames(3);
            assertTrue(ActorRegistry.frameCount > ticks);
            assertTrue(SoundManager.playing[1]);
        } finally {
            // the next test's phone has no music
            ActorRegistry.musics[1] = null;
        }
    }

    @Test
    public void theArenasHelpOpensTheContentsPageInTheBrowser() throws Exception {
        enterFacility(5);
        for (int i = 0; i < 100 && BattleCommands.findWindow(1100) < 0; i++) {
            host.idle(20);
            tick();
        }
        // the arena's menu: help (its second command), its message, then yes to the question
        tick(DOWN);
        tick(OK);
        for (int i = 0; i < 10 && BattleCommands.findWindow(1116) < 0; i++) {
            tick(OK);
            tick();
        }
        assertNull(shadowOf(host.launcher).getNextStartedActivity());
        tick(OK);
        Intent page = shadowOf(host.launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(ServerUtil.getContentsUrl(), page.getDataString());
    }
}
