/*
 * An Android surface view that runs the game loop on its own thread. The loop draws the active
 * GameHost into an offscreen RGB_565 bitmap laid out for 800x480 and forwards keys and touches to
 * the input classes. Dialog requests arrive through static pending flags: while one is set, the
 * loop only redraws the last frame and posts small Runnables to a Handler, and those Runnables
 * call showDialogN or close dialogReady. setDialog1, resetDialog2, clearDialog3 and setDialog4
 * lower their flags. dialogReady works as a one-shot gate that a show call closes and the loop
 * reopens after a 500 ms pause. Scene swaps go through pendingScene and take effect at the next
 * normal frame.
 */
package app.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.a.game.DeviceServices;
import com.a.game.Renderer;
import com.a.game.SharedView;
import com.a.b.render.BlendRenderer;
import com.valvirio.android_googleplay.field.MtxLauncher;
import com.valvirio.android_googleplay.field.ServerUtil;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable

{

	/**
	 * The scene resumed and drawn on every normal frame; the loop replaces it from pendingScene.
	 */
	public GameHost scene;

    /**
     * A Handler built on the constructing thread, so every posted Runnable runs on that thread's
     * looper, not on the game thread.
     */
    private Handler handler;
	
    private GameView(GameHost scene,  
    		Context context) 
    {
        super(context);
        handler = new Handler();
        paused = false;
        dialogReady = true;
        quitDialogEnabled = true;
        inputEnabled = false;
        pendingDialog1 = false;
        pendingDialog2 = false;
    	dialogMessage = "";
        dialogTitle = "";
        // A null scene leaves pendingScene null, so the loop runs frames with no scene until one
        // is set.
        if (scene != null) {
        	pendingScene = scene;
        }
        pendingClose = false;
        lastEventTag = "";
        lastMessage = "";
        lastFrameCount = 0;
        quitDialogShown = false;
        exitBlocked = false;
        pendingResume = false;
        pauseCount = 0;
        dialogSuppressed = false;
        pendingDialog3 = false;
        statusText = "";
        pendingDialog4 = false;
        
        // Publishes this view through a static slot and registers it as its own surface callback,
        // so surfaceCreated starts the engine once the surface exists.
        SharedView.view = this;
        getHolder().addCallback(this);
    	// RGB_565 matches the config of the offscreen bitmap that surfaceChanged creates.
    	getHolder().setFormat(android.graphics.PixelFormat.RGB_565);

    	Hud.getInstance();
        Hud.init();
        // The scale stays at 1 and the size at the 800x480 layout until surfaceChanged reports a
        // landscape surface.
        widthRatio = (float)1.0;
        heightRatio = (float)1.0;
        screenRatio = (float)1.0;
        screenWidth = 800;
        screenHeight = 480;
        setFocusableInTouchMode(true);
    }

	public static GameView create(GameHost scene,
			Context context) {
		
		return new GameView(scene, context);
	}
	
	// Only the menu key is forwarded to the game; everything else maps to -1.
	private static int mapKeyCode(int keyCode)
    {
        int keycode;
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            keycode = 24;
        	break;
    	default:
    		keycode = -1;
    		break;
        }
        return keycode;
    }

    /**
     * Action 0 presses and action 1 releases; any other action value is ignored.
     */
    public final synchronized void handleDeviceButton(int action, int keycode)
    {
        if (action == 0) {
        	InputState.press(keycode);
        }
        if (action == 1) {
        	InputState.release(keycode);
        }
    }

    /**
     * Closes the dialogReady gate without showing anything; the loop reopens it after its 500 ms
     * pause.
     */
    public final void clearDialogReady()
    {
        if (dialogReady)
        {
            dialogReady = false;
        }
    }

    /**
     * Lowers the dialog 2 flag so the loop stops posting for it, then notifies ServerUtil.
     */
    public final synchronized void resetDialog2()
    {
        pendingDialog2 = false;
        ServerUtil.onDialogClosed();
    }

    /**
     * Lowers the dialog 1 flag and records the result: type 1 makes dialogIsConfirm true and any
     * other type makes it false; message replaces dialogMessage.
     */
    public final synchronized void setDialog1(int type, String message)
    {
        pendingDialog1 = false;
        dialogIsConfirm = type == 1;
        dialogMessage = message;
    }

    /**
     * Does what setDialog1 does but lowers dialog 4's flag; both write the same static result
     * fields.
     */
    public final synchronized void setDialog4(int type, String message)
    {
        pendingDialog4 = false;
        dialogIsConfirm = type == 1;
        dialogMessage = message;
    }

    public final synchronized void clearDialog3()
    {
        pendingDialog3 = false;
    }

    public final void setEnableQuitDialog(boolean flag)
    {
        quitDialogEnabled = flag;
    }

    public final Bitmap getMainBitmap()
    {
        return image;
    }

    /**
     * Shows activity dialog 4 only while dialogReady is open and closes it at the same time, so
     * further posts do nothing until the loop reopens the gate.
     */
    public final void showDialog4()
    {
        if (dialogReady) {
            dialogReady = false;
            MtxLauncher.getCurrentActivity().showDialog(4);
        }
    }

    /**
     * Uses the same gate as showDialog4, for activity dialog 3.
     */
    public final void showDialog3()
    {
        if (dialogReady) {
            dialogReady = false;
            MtxLauncher.getCurrentActivity().showDialog(3);
        }
    }

    /**
     * Has the same effect as clearDialogReady; the two dismiss Runnables call this one.
     */
    public final void resetDialogReady()
    {
        if (dialogReady)
        {
            dialogReady = false;
        }
    }

    /**
     * Uses the same gate as showDialog4, for activity dialog 2.
     */
    public final void showDialog2()
    {
        if (dialogReady) {
            dialogReady = false;
            MtxLauncher.getCurrentActivity().showDialog(2);
        }
    }

    /**
     * Uses the same gate as showDialog4, for activity dialog 1.
     */
    public final void showDialog1()
    {
        if (dialogReady) {
            dialogReady = false;
            MtxLauncher.getCurrentActivity().showDialog(1);
        }
    }

    public static final float getScreenRatio() {
        return screenRatio;
    }

    public final static int getScreenWidth()
    {
        return screenWidth;
    }

    public final static int getScreenHeight()
    {
        return screenHeight;
    }

    /**
     * Maps a surface x to the 800-wide layout by removing the letterbox offset and dividing by the
     * scale. Example: at 1280x720 the ratio is 1.5, so left = (1280-1200)/2 = 40, and x 640 maps
     * to (640-40)/1.5 = 400.
     */
    public final static int toScreenX(int x)
    {
        int left = (getScreenWidth() - (int)(800f * getScreenRatio())) / 2;
        int rx = (int)((x - left) / getScreenRatio()); 
        return rx;
    }

    /**
     * Maps y the same way against the 480-high layout; at 1280x720 the offset is (720-720)/2 = 0.
     */
    public final static int toScreenY(int y)
    {
        int top = (getScreenHeight() - (int)(480f * getScreenRatio())) / 2;
        int ry = (int)((y - top) / getScreenRatio());
        return ry;
    }

    
    /**
     * When Hud does not claim the key, a mapped key presses both its game code and code 31. The
     * super call then receives the mapped code, which is -1 for unmapped keys, rather than the raw
     * key code.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        Hud.getInstance();
        if (!Hud.isKeyDown(keyCode)) {
            int gameKeyCode = mapKeyCode(keyCode);
            if (gameKeyCode >= 0) {
                handleDeviceButton(0, gameKeyCode);
                handleDeviceButton(0, 31);
            }
            return super.onKeyDown(gameKeyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Mirrors onKeyDown with releases, gated by Hud.isKeyTapped instead.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Hud.getInstance();
        if (!Hud.isKeyTapped(keyCode)) {
            int gameKeyCode = mapKeyCode(keyCode);
            if (gameKeyCode >= 0) {
                handleDeviceButton(1, gameKeyCode);
                handleDeviceButton(1, 31);
            }
            return super.onKeyUp(gameKeyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Every touch goes to Hud and is reported as handled, so the view consumes all touch events.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        Hud.getInstance();
        Hud.onTouch(event);
        return true;
    }

    /**
     * The thread whose body is this view's run loop.
     */
    public Thread gameThread = new Thread(this);
	/**
	 * Counts normal frames. At 15 or more it resets and calls vibrate(0, 1), so that call fires on
	 * the first normal frame and then on every 15th.
	 */
	private int frameTick = 15;
	/**
	 * Frames counted in the last completed second.
	 */
	private int fps;

    /**
     * Receives the offscreen bitmap and a canvas over it from surfaceChanged; scene.onDraw renders
     * through it.
     */
    private Renderer renderer = new BlendRenderer();

    /**
     * The offscreen frame, created once at the first landscape surfaceChanged; while it is null,
     * nothing is drawn.
     */
    private Bitmap image;

    @Override
    public final void run()
    {
        try {
            // The deadline of the current frame; at frameRate 15 each frame gets 1000/15 = 66 ms
            // by integer division.
            long frameDeadline = System.currentTimeMillis() + 1000 / frameRate;
            long lastSecond = System.currentTimeMillis() / 1000L;
            int elapsed = 0;
        GAME_LOOP:
            while (true) {
                // While paused, with a close or resume pending, with dialog 3 pending, or under
                // the keyguard, all four channels are stopped on every pass.
                if (paused || pendingClose || pendingResume || pendingDialog3 || DeviceServices.keyguardManager.inKeyguardRestrictedInputMode()) {
                    for (int c = 0; c < 4; c++) {
                        SoundManager.stop(c);
                    }
                }
                // Paused skips the rest of the pass and polls every 10 ms.
                if (paused) {
                    Thread.yield();
                    try {
                        Thread.sleep(10);
                    } catch (Throwable ex) {
                    }
                    continue GAME_LOOP;
                }
                // While a dialog is pending and no close or resume is pending, the scene's onStart
                // runs on every pass, and the channels restart unless dialog 3 or keyguard keeps
                // them stopped.
                synchronized (this) {
                    if ((pendingDialog1 | pendingDialog2 | pendingDialog3 | pendingDialog4 | MtxLauncher.scriptDialogShown)
                        && !pendingClose && !pendingResume)
                    {
                        if (scene != null) {
                        	scene.onStart();
                            if (!pendingDialog3 && !DeviceServices.keyguardManager.inKeyguardRestrictedInputMode()) {
                                for (int c = 0; c < 4; c++) {
                                    SoundManager.startChannel(c);
                                }
                            }
                        }
                    }
                }

                // While a dialog is pending, keep the last frame on screen and post the dialog once it is not shown.
                if ((pendingDialog1 | pendingDialog2 | pendingClose | pendingResume | pendingDialog3 | pendingDialog4 | MtxLauncher.scriptDialogShown)) {
                    drawFrame();
                    Thread.yield();
                    try {
                        Thread.sleep(500);
                    } catch (Throwable ex) {
                    }
                    if (MtxLauncher.getCurrentActivity().hasWindowFocus()) {
                        if (MtxLauncher.currentDialog != null) {
                            MtxLauncher.currentDialog.cancel();
                        }
                    }
                    // Each pending kind follows the same pattern. It posts a Runnable under the
                    // lock if the flag is still set. If the gate is closed, it then collects
                    // garbage, waits 500 ms and reopens dialogReady so a later pass can show the
                    // dialog again.
                    if (pendingDialog1 && !MtxLauncher.inputDialogShown) {
                        synchronized (this) {
                            if (pendingDialog1) {
                                handler.post(new ShowDialog1Thread(this));
                            }
                        }
                        if (!dialogReady) {
                            System.gc();
                            try {
                                Thread.sleep(500);
                            } catch (Throwable ex) {
                            }
                            dialogReady = true;
                        }
                    }
                    if (pendingDialog2 && !MtxLauncher.loginDialogShown) {
                        synchronized (this) {
                            if (pendingDialog2) {
                                handler.post(new ShowDialog2Thread(this));
                            }
                        }
                        if (!dialogReady) {
                            System.gc();
                            try {
                                Thread.sleep(500);
                            } catch (Throwable ex) {
                            }
                            dialogReady = true;
                        }
                    }
                    // pendingClose waits on quitDialogShown and pendingResume on dialogSuppressed.
                    // Their Runnables stop sound and close the gate instead of showing a dialog.
                    if (pendingClose && !quitDialogShown) {
                        synchronized (this) {
                            if (pendingClose) {
                                handler.post(new DismissThread(this));
                            }
                        }
                        if (!dialogReady) {
                            System.gc();
                            try {
                                Thread.sleep(500);
                            } catch (Throwable ex) {
                            }
                            dialogReady = true;
                        }
                    }
                    if (pendingResume && !dialogSuppressed) {
                        synchronized (this) {
                            if (pendingResume) {
                                handler.post(new ClearDialogReadyThread(this));
                            }
                        }
                        if (!dialogReady) {
                            System.gc();
                            try {
                                Thread.sleep(500);
                            } catch (Throwable ex) {
                            }
                            dialogReady = true;
                        }
                    }
                    // Dialogs 3 and 4 post their Alt Runnables here and the plain ones at frame
                    // end, the reverse of dialogs 1 and 2. Each pair calls the same show method.
                    if (pendingDialog3 && !MtxLauncher.webDialogShown) {
                        synchronized (this) {
                            if (pendingDialog3) {
                                handler.post(new ShowDialog3AltThread(this));
                            }
                        }
                        if (!dialogReady) {
                            System.gc();
                            try {
                                Thread.sleep(500);
                            } catch (Throwable ex) {
                            }
                            dialogReady = true;
                        }
                    }
                    if (pendingDialog4 && !MtxLauncher.multiInputShown) {
                        synchronized (this) {
                            if (pendingDialog4) {
                                handler.post(new ShowDialog4AltThread(this));
                            }
                        }
                        if (!dialogReady) {
                            System.gc();
                            try {
                                Thread.sleep(500);
                            } catch (Throwable ex) {
                            }
                            dialogReady = true;
                        }
                    }
                    continue GAME_LOOP;
                } else if (!MtxLauncher.getCurrentActivity().hasWindowFocus()) {
                    drawFrame();
                    Thread.yield();
                    try {
                        Thread.sleep(10);
                    } catch (Throwable ex) {
                    }
                    continue GAME_LOOP;
                } else if (DeviceServices.keyguardManager.inKeyguardRestrictedInputMode()) {
                    drawFrame();
                    Thread.yield();
                    try {
                        Thread.sleep(10);
                    } catch (Throwable ex) {
                    }
                    continue GAME_LOOP;
                } else {
                    // Input is updated once per normal frame, before the scene swap and the draw.
                    InputState.update();
                    // A swap calls the old scene's onDestroy, then the new scene's onPause, then
                    // replaces it. It happens only on the loop thread during a normal frame.
                    if (pendingScene != null) {
                        if (scene != null) {
                        	scene.onDestroy();
                        }
                        pendingScene.onPause();
                        scene = pendingScene;
                        pendingScene = null;
                    }
                    if (scene != null) {
                    	// onResume runs on every frame, even when no canvas or image exists;
                    	// onDraw and the copy to the surface at (0,0) run only when both exist.
                    	scene.onResume();
				        Canvas canvas = null;
				        try {
							canvas = getHolder().lockCanvas();
				            if (canvas != null && image != null) {
				            	scene.onDraw(renderer);
				            	canvas.drawBitmap(image, 0, 0, null);
				            }
						} finally {
				            // The unlock sits in finally, so a failing onDraw still releases the
				            // surface lock.
				            if (canvas != null) {
				                getHolder().unlockCanvasAndPost(canvas);
				            }
						}
                    }

                    // The channels restart on every normal frame, undoing any stop from the checks
                    // above.
                    for (int c = 0; c < 4; c++) {
                        SoundManager.startChannel(c);
                    }

                    if (frameTick >= 15) {
                        frameTick = 0;
                        DeviceServices.vibrate(0, 1);
                    }
                    frameTick++;
                }

                Thread.yield();
                // If the deadline is between 0 and one interval ahead, the loop sleeps only when
                // more than 10 ms remain and advances the deadline by one interval. Otherwise it
                // restarts the deadline one interval from now and drops the lag instead of
                // catching up. Example: with an interval of 66, 30 ms left sleeps 30, and 5 ms
                // left does not sleep.
                long frameInterval = 1000 / frameRate;

                long sleepTime = frameDeadline - System.currentTimeMillis();
                if (0 <= sleepTime && sleepTime <= frameInterval) {
                    if (10 < sleepTime) {
                        Thread.sleep((int)sleepTime);
                    }
                    frameDeadline += frameInterval;
                } else {
                    frameDeadline = frameInterval + System.currentTimeMillis();
                }

                elapsed++;
                long currentSecond = System.currentTimeMillis() / 1000L;

                // frames counted during the previous second
                if (currentSecond != lastSecond) {
                    fps = elapsed;
                    elapsed = 0;
                }

                {
                    // A frame only gets here if no flag was set at the start of the pass, so this
                    // reposts for any request raised during the frame.
                    synchronized (this) {
                        if (pendingDialog1) {
                        	handler.post(new ShowDialog1AltThread(this));
                        }
                        if (pendingDialog2) {
                        	handler.post(new ShowDialog2AltThread(this));
                        }
                        if (pendingClose) {
                        	handler.post(new DismissAltThread(this));
                        }
                        if (pendingResume) {
                        	handler.post(new ClearDialogThread(this));
                        }
                        if (pendingDialog3) {
                        	handler.post(new ShowDialog3Thread(this));
                        }
                        if (pendingDialog4) {
                        	handler.post(new ShowDialog4Thread(this));
                        }
					}
                }

                // If a show call closed the gate, this frame pays for a collection and a 500 ms
                // sleep before reopening it; lastSecond is updated on both paths.
                if (!dialogReady) {
                    System.gc();
                    try {
                        Thread.sleep(500);
                    } catch (Throwable ex) {
                    }
                    lastSecond = currentSecond;
                    dialogReady = true;
                } else {
                    lastSecond = currentSecond;
                }
            } // GAME_LOOP:
        } catch (Exception e) {
            // passed on, so the failure ends the program with its trace instead of freezing it
            throw new RuntimeException(e);
        }
    }

    /**
     * Puts the last offscreen frame on the surface again without running the scene; it does
     * nothing until image exists.
     */
    private void drawFrame()
    {
        Canvas canvas = null;
        try {
            canvas = getHolder().lockCanvas();
            if (canvas != null && image != null) {
                canvas.drawBitmap(image, 0f, 0f, null);
            }
		} finally {
            if (canvas != null) {
                getHolder().unlockCanvasAndPost(canvas);
            }
		}
    }
    
    /**
     * Only landscape sizes (width >= height) are taken, and portrait changes are ignored. The
     * bitmap is made once and never resized, while the scale follows every call. screenRatio is
     * the smaller ratio, so 800x480 fits: 1280x720 gives 1.6 and 1.5, so 1.5.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    	if (width >= height) {
    		if (image == null) {
    			renderer.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    			renderer.bitmap.setDensity(0);
    			image = renderer.bitmap;
    			renderer.canvas = new Canvas(image);
    		}
    		widthRatio = width / 800f;
    		heightRatio = height / 480f;
            if (widthRatio < heightRatio) {
                screenRatio = widthRatio;
            } else {
                screenRatio = heightRatio;
            }
    		screenWidth = width;
    		screenHeight = height;
    	}
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
    	// The engine is started each time a surface is created.
    	MtxLauncher.startEngine();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
    }
    
    /**
     * While true, the loop only stops sound and sleeps.
     */
    public boolean paused;

    /**
     * The gate for showDialogN. It is closed by a show call, clearDialogReady or resetDialogReady,
     * and reopened by the loop after 500 ms.
     */
    public boolean dialogReady; 

    /**
     * Target frames per second. It must stay above 0, since the loop divides 1000 by it.
     */
    public int frameRate = 15;

	public static boolean quitDialogShown;

	/**
	 * True when the last setDialog1 or setDialog4 call passed type 1.
	 */
	public static boolean dialogIsConfirm;

	public static String dialogMessage;

	public static String dialogTitle;

    /**
     * The scene waiting to replace scene at the next normal frame; null when none is waiting.
     */
    private GameHost pendingScene;

	/**
	 * While set, game frames stop, sound is silenced and the loop posts Runnables that stop sound
	 * and close dialogReady.
	 */
	public static boolean pendingResume;

	public static int lastFrameCount;

	public static boolean dialogSuppressed;

	/**
	 * While any pendingDialogN flag is set, game frames stop and the loop posts Runnables that
	 * call showDialogN.
	 */
	public static boolean pendingDialog3;

	public static boolean pendingDialog1;

	public static boolean pendingDialog2;

	public static String statusText;

	public static boolean pendingDialog4;

	public boolean inputEnabled;

	public boolean quitDialogEnabled;

	/**
	 * While set, game frames stop, sound is silenced and the loop posts Runnables that stop sound
	 * and close dialogReady.
	 */
	public static boolean pendingClose;

	public static String lastEventTag;

	public static String lastMessage;

	public static int activeState;

	public static int touchCount;

	/** Set by the game before dialogs 1 and 4 to clear the old text from the field. */
	public static boolean soundMuted;

	public static boolean loadingFlag;

	public static boolean exitBlocked;

	public static int pauseCount;

	/**
	 * Surface size and scale taken from surfaceChanged; screenRatio is the smaller of widthRatio
	 * and heightRatio.
	 */
	public static int screenWidth;

	public static int screenHeight;

	public static float screenRatio;

	public static float heightRatio;

	public static float widthRatio;

    
}
