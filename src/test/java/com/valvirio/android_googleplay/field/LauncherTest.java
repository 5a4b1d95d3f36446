/*
 * Tests drive the program that Host starts from BootActivity and check how it reacts. Each test
 * gets a fresh Host in start(), which then sets phase -1 and resets DialogManager so the test
 * alone moves the game's parts; stop() ends the Host after each test. The tests set static fields
 * of GameView, InputState and SoundManager, or call the launcher, and then read the same statics
 * back. The checks cover frame counting, a failing frame ending the game thread, touches becoming
 * input bits, dialog answers, the back key, web dialog history and a queued sound starting.
 */
package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.webkit.WebView;
import app.game.GameView;
import app.game.InputState;
import app.game.MediaClip;
import app.game.SoundManager;
import com.valvirio.android_googleplay.dqmw.Util;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The launcher's jobs, run from BootActivity as a phone starts the program. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
        // The test drives the game's parts itself: no mode of the game runs, no flow, no dialog.
        GameData.setPhase(-1);
        new DialogManager();
        DialogManager.releaseButtons();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void startsFromBootActivityAndDrawsFrames() {
        int before = host.screen.frames;
        host.frames(5);
        // The check uses >= rather than equality, because the game thread may draw more frames
        // than the five asked for while the test waits.
        assertTrue(host.screen.frames >= before + 5);
        assertTrue(host.engine.scene instanceof GameData);
    }

    @Test
    public void anErrorInAFrameEndsTheLoopAndIsPassedOn() {
        Throwable[] passed = new Throwable[1];
        host.engine.gameThread.setUncaughtExceptionHandler((thread, error) -> passed[0] = error);
        // A frame rate of zero makes the loop fail with an ArithmeticException, which the
        // assertion below expects as the cause of what the thread passes to the handler set above.
        host.engine.frameRate = 0;
        // This polls at most 100 times at 20 ms each, about 2 s in all, stopping as soon as the
        // game thread has died.
        for (int i = 0; i < 100 && host.engine.gameThread.isAlive(); i++) {
            host.idle(20);
        }
        assertTrue(passed[0] != null && passed[0].getCause() instanceof ArithmeticException);
    }

    @Test
    public void tapAndSwipeReachInputStateAsKeyIds() {
        // Pausing the engine and idling 50 ms leaves the test's own InputState.update calls as the
        // only ones between each input and its checks.
        host.engine.paused = true;
        host.idle(50);
        InputState.reset();
        host.engine.handleDeviceButton(0, 31);
        host.tap(400, 300);
        InputState.update();
        assertTrue(InputState.isHeld(1 << 20));
        // A tap has no direction to let go of, so the held "any key" stays held.
        assertTrue(InputState.isPressed(1 << 31));

        // The swipe moves rightward, from x 300 to 500 on one row, and afterwards only bit 18 of
        // the two checked is held.
        host.swipe(300, 300, 500, 300);
        InputState.update();
        assertTrue(InputState.isHeld(1 << 18));
        assertFalse(InputState.isHeld(1 << 16));
    }

    @Test
    public void textDialogHandsTextBackAndCancelHandsNone() {
        GameView.dialogTitle = "name";
        GameView.touchCount = 1;
        GameView.soundMuted = true;
        GameView.pendingDialog1 = true;
        host.answer("Slime");
        assertFalse(GameView.pendingDialog1);
        assertEquals("Slime", GameView.dialogMessage);

        // A cancel, passed as null, still clears the pending flag, but the message it leaves is
        // empty rather than null.
        GameView.pendingDialog1 = true;
        host.answer(null);
        assertFalse(GameView.pendingDialog1);
        assertEquals("", GameView.dialogMessage);
    }

    @Test
    public void codeDialogHandsBackTheCodeWithoutHyphens() {
        GameView.dialogTitle = "code";
        GameView.soundMuted = true;
        GameView.pendingDialog4 = true;
        // The answer "AB12-CD34" comes back as "AB12CD34", with its hyphen dropped.
        host.answer("AB12-CD34");
        assertFalse(GameView.pendingDialog4);
        assertEquals("AB12CD34", GameView.dialogMessage);
    }

    @Test
    public void backOpensTheQuitDialog() {
        // With no HUD labels set, back opens the quit dialog, and scriptDialogShown stays true
        // until its negative button is clicked.
        host.launcher.onBackPressed();
        Dialog dialog = host.dialog();
        assertTrue(MtxLauncher.scriptDialogShown);
        assertEquals("\u78ba\u8a8d", shadowOf((AlertDialog) dialog).getTitle().toString());
        host.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(MtxLauncher.scriptDialogShown);
    }

    @Test
    public void backPressesTheHudsBackButtonWhereOneShows() {
        host.engine.paused = true;
        host.idle(50);
        InputState.reset();
        // With these labels set, back becomes input bit 21 instead of opening the quit dialog.
        Util.setLabels(3, 2);
        host.launcher.onBackPressed();
        InputState.update();
        assertTrue(InputState.isHeld(1 << 21));
        assertFalse(InputState.isHeld(1 << 22));
        assertFalse(MtxLauncher.scriptDialogShown);
    }

    @Test
    public void webDialogBackStepsThroughItsHistory() {
        GameView.statusText = "http://127.0.0.1/a";
        GameView.pendingDialog3 = true;
        host.dialog();
        WebView web = host.launcher.webView;
        assertEquals("http://127.0.0.1/a", shadowOf(web).getLastLoadedUrl());
        follow(web, "http://127.0.0.1/b");
        follow(web, "http://127.0.0.1/c");

        // Back is found by layout: the WebView's parent holds a button row as its second child,
        // whose first button is Back and second, clicked below, closes the dialog.
        Button back = (Button) ((LinearLayout) ((LinearLayout) web.getParent()).getChildAt(1)).getChildAt(0);
        back.performClick();
        assertEquals("http://127.0.0.1/b", shadowOf(web).getLastLoadedUrl());
        back.performClick();
        assertEquals("http://127.0.0.1/a", shadowOf(web).getLastLoadedUrl());

        ((Button) ((LinearLayout) back.getParent()).getChildAt(1)).performClick();
        host.idle(20);
        assertFalse(GameView.pendingDialog3);
    }

    /** A link taken in the page: the client sees it first, then the WebView loads it. */
    private static void follow(WebView web, String url) {
        // A false return lets the WebView load the link itself, which puts it in the history that
        // Back then steps through.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        web.loadUrl(url);
    }

    @Test
    public void queuedSoundChannelStarts() throws Exception {
        // Every source is given a 1000 ms duration and no preparation delay, so the shadow player
        // can prepare the clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File pack = File.createTempFile("sound", ".bin");
        try (FileOutputStream out = new FileOutputStream(pack)) {
            out.write(new byte[64]);
        }
        SoundManager.play(0, new MediaClip(pack.getPath(), 16, 32));
        // play only queues the clip, so the channel reports playing only after the loop has run
        // some frames.
        assertFalse(SoundManager.playing[0]);
        host.frames(3);
        assertTrue(SoundManager.playing[0]);
    }
}
