package com.valvirio.android_googleplay.field;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import app.billing.InputManager;
import app.game.GameView;
import app.game.Hud;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import standin.billing.StandInBillingService;

/**
 * The phone under the program for runs and tests: it launches BootActivity as a launcher would,
 * follows it into MtxLauncher, gives the surface and window focus, and drives input. Robolectric's
 * surface holder gives no canvas, so {@link Screen} is a surface whose canvas is a bitmap.
 */
public final class Host {

    /** A SurfaceView whose holder locks a canvas over a bitmap, the size given by the host. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        static Holder holder;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            if (holder == null) {
                holder = new Holder();
            }
            return holder;
        }
    }

    /**
     * Robolectric prepares a managed dialog only when it first creates it; a phone prepares it
     * before every showing, which the launcher's dialogs rely on.
     */
    @Implements(Activity.class)
    public static class Window extends ShadowActivity {
        @RealObject
        Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog == null || !(activity instanceof MtxLauncher)) {
                return super.showDialog(id, args);
            }
            ((MtxLauncher) activity).onPrepareDialog(id, dialog);
            dialog.show();
            return true;
        }

        /**
         * A phone shows the dialog the game asks for at once, and the dialog's window holds the
         * focus until it is answered; the loop cancels a dialog only while the activity has it.
         */
        @Implementation
        protected boolean hasWindowFocus() {
            if (activity instanceof MtxLauncher && (MtxLauncher.currentDialog != null || GameView.pendingDialog1
                    || GameView.pendingDialog2 || GameView.pendingDialog3 || GameView.pendingDialog4)) {
                return false;
            }
            return activity.getWindow().getDecorView().hasWindowFocus();
        }
    }

    public static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        public Bitmap pixels = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        public volatile int frames;

        @Override
        public Canvas lockCanvas() {
            return new Canvas(pixels);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
        }
    }

    public ActivityController<MtxLauncher> controller;
    public MtxLauncher launcher;
    public GameView engine;
    public Holder screen;

    /** Boots from BootActivity and runs the launcher it starts until the loop has drawn frames. */
    public static Host start() throws Exception {
        Host host = new Host();
        // Each launch runs as in a new process: the HUD's statics start as a process starts them.
        Field swapped = Hud.class.getDeclaredField("swapped");
        swapped.setAccessible(true);
        swapped.set(null, false);
        InputManager.instance = null;
        Screen.holder = null;
        // The phone has the store: the game's billing setup binds the store's stand-in.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StandInBillingService.class),
                Robolectric.setupService(StandInBillingService.class).onBind(null));
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class).setup();
        Intent next = shadowOf(boot.get()).getNextStartedActivity();
        host.controller = Robolectric.buildActivity(MtxLauncher.class, next).setup();
        host.controller.windowFocusChanged(true);
        host.launcher = host.controller.get();
        host.engine = MtxLauncher.getEngine();
        host.engine.frameRate = 30;
        host.screen = (Holder) host.engine.getHolder();
        for (SurfaceHolder.Callback callback : host.screen.getCallbacks()) {
            callback.surfaceChanged(host.screen, android.graphics.PixelFormat.RGB_565, 800, 480);
            callback.surfaceCreated(host.screen);
        }
        host.frames(2);
        return host;
    }

    /** Runs the UI thread's posts until the loop has drawn n more frames. */
    public void frames(int n) {
        int until = screen.frames + n;
        long deadline = System.currentTimeMillis() + 10000;
        while (screen.frames < until && System.currentTimeMillis() < deadline) {
            idle(20);
        }
    }

    /** Lets ms pass while the UI thread runs what the game thread posts to it. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        } while (System.currentTimeMillis() < end);
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        engine.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void swipe(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    /** Touches (x, y) and keeps the finger there while the loop draws n frames. */
    public void hold(int x, int y, int n) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(n);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void key(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            launcher.onBackPressed();
            return;
        }
        engine.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        engine.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Waits for the dialog the game asked for. */
    public Dialog dialog() {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            idle(20);
            Dialog dialog = MtxLauncher.currentDialog;
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    /** Types text into the shown input dialog and presses OK, or cancels it when text is null. */
    public void answer(String text) {
        Dialog dialog = dialog();
        if (dialog == null) {
            return;
        }
        if (text == null) {
            dialog.cancel();
            idle(20);
        } else {
            EditText field = launcher.inputDialogShown ? launcher.inputField : launcher.inputFields[0];
            field.setText(text);
            click(dialog, AlertDialog.BUTTON_POSITIVE);
        }
    }

    /** Presses a button of a shown dialog; its listener runs on the UI thread. */
    public void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle(20);
    }

    /** Saves what the screen shows as target/screens/NAME.png. */
    public File shot(String name) throws Exception {
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.pixels.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Ends the game thread, which has no stop of its own: a frame rate of 0 throws on the next
     * frame and the loop ends, passing the error on, which is dropped here; a paused loop draws no
     * frame, so it is let go first. A parked thread would go on stopping the shared sound channels.
     */
    public void stop() throws InterruptedException {
        engine.gameThread.setUncaughtExceptionHandler((thread, error) -> { });
        engine.frameRate = 0;
        engine.paused = false;
        controller.windowFocusChanged(true);
        long deadline = System.currentTimeMillis() + 5000;
        while (engine.gameThread.isAlive() && System.currentTimeMillis() < deadline) {
            idle(20);
        }
    }
}
