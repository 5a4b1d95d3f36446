/*
 * Main game activity: onCreate checks the session, registers a screen-state receiver, configures
 * audio and the window, then builds GameData and the GameView engine, retrying until both succeed.
 * Static fields hold the live activity, engine and dialog flags so other code reaches them without
 * an instance. Five numbered dialogs cover quit confirmation, text input, login, an in-app web
 * view with its own back history, and a single filtered input; onCreateDialog builds each and
 * onPrepareDialog refreshes it and records it as currentDialog. Pause and resume handle four sound
 * channels.
 */
package com.valvirio.android_googleplay.field;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.a.game.DeviceServices;
import com.a.game.GameActivity;
import app.game.GameView;
import app.game.Hud;
import app.game.InputState;
import app.game.SoundManager;
import app.game.SoundSwitch;

public class MtxLauncher extends GameActivity
{
    /**
     * Static state shared by every instance; the constructor clears it and onCreate sets activity
     * and engine again.
     */
    private static GameActivity activity;
    private static boolean resumed;
    private static boolean unlocked;
    static GameView engine;
	/**
	 * Set by onPrepareDialog when the matching dialog is prepared; within this class only the
	 * constructor clears them.
	 */
	public static boolean scriptDialogShown;
	public static boolean inputDialogShown;
	public static boolean loginDialogShown;
	public static boolean webDialogShown;
	public static boolean multiInputShown;
	public static boolean pendingPrompt;
	public static Dialog currentDialog;
	private static String currentUrl;
	/**
	 * -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the weighted variants share spare space along
	 * the layout's orientation.
	 */
	private static final LinearLayout.LayoutParams fullSizeParams = new LinearLayout.LayoutParams(-1, -1);
	private static final LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-1, -2);
	private static final LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
	private static final LinearLayout.LayoutParams smallWeightParams = new LinearLayout.LayoutParams(-2, -2, 1.0F);
	/**
	 * Web dialog history: historySize counts the filled slots, and slot 0 holds the page the
	 * dialog opened with.
	 */
	public static String urlHistory[] = new String[128];
	public static int historySize = 0;
	private LinearLayout topLayout;
	private LinearLayout buttonLayout;
	private BroadcastReceiver screenReceiver;
	private IntentFilter screenFilter;
	EditText inputField;
	private InputFilter inputFilters[];
	private LinearLayout loginLayout;
	EditText userNameField;
	EditText passwordField;
	WebView webView;
	private LinearLayout authLayout;
	private InputFilter passwordFilters[];
	EditText[] inputFields;

    public MtxLauncher()
    {
        scriptDialogShown = false;
        inputDialogShown = false;
        loginDialogShown = false;
        webDialogShown = false;
        multiInputShown = false;
        pendingPrompt = false;
        currentDialog = null;
        currentUrl = "";
        activity = null;
        engine = null;
        resumed = false;
        unlocked = false;
    }

    /**
     * Passes the message as a one-element array with code 1; any exception is dropped, so callers
     * get no sign of failure.
     */
    public static final void sendEvent(String message)
    {
        String[] args = new String[1];
        try
        {
            args[0] = message;
            GameActivity.dispatch(1, args);
        }
        catch (Exception e)
        {
        }
    }

	public static void setUnlocked(boolean val)
    {
        unlocked = val;
    }

    public static boolean isGameResumed()
    {
        return resumed;
    }

    public static void clearResumed()
    {
        resumed = false;
    }

    // steps back through the web dialog's history; returns false when nothing was loaded
    static boolean navigateBack(MtxLauncher launcher)
    {
        // With three entries [A, B, C] the count drops to 2 and C, in slot 2, is loaded; with two
        // entries it drops to 1 and slot 0 is reloaded. If the chosen slot equals slot 0 the count
        // stays decremented and nothing loads.
        if (historySize > 1)
        {
            historySize--;
            String url = urlHistory[historySize];
            if (historySize <= 1 || url == null)
            {
                String firstUrl = urlHistory[0];
                historySize = 1;
                launcher.webView.loadUrl(firstUrl);
                return true;
            }
            if (!url.equals(urlHistory[0]))
            {
                launcher.webView.loadUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the web view's current URL. Once 128 entries exist the index drops to 127, so each
     * further push overwrites the last slot and the count stays at 128.
     */
    static void pushHistory(MtxLauncher launcher)
    {
        // keeps the write index inside the history array
        if (historySize >= 128)
        {
            historySize = 127;
        }
        urlHistory[historySize++] = launcher.webView.getUrl();
    }

    public static boolean isUnlocked()
    {
        return unlocked;
    }

    public static final GameView getEngine()
    {
        return engine;
    }
    
    public static GameActivity getCurrentActivity()
    {
        return activity;
    }
    
    public static final int getScreenWidth()
    {
        return GameView.getScreenWidth();
    }

    public static final int getScreenHeight()
    {
        return GameView.getScreenHeight();
    }

	/**
	 * Runs the three GameData teardown calls in this order, finishes the current GameActivity
	 * unless it is already finishing, then ends the process with System.exit(0), so nothing after
	 * this call runs.
	 */
	public static void exitApp() {
        GameData.shutdown();
        GameData.release();
        GameData.dispose();
        GameActivity instance = GameActivity.instance;
        if (!instance.isFinishing())
        {
            instance.finish();
        }
        System.exit(0);
    }

    /**
     * inputEnabled doubles as the started marker: Thread.start throws if called twice, so the flag
     * keeps repeated calls from starting the game thread again.
     */
    public static void startEngine()
    {
        GameView engine = getEngine();
        if(!engine.inputEnabled)
        {
            Thread gameThread = engine.gameThread;
            gameThread.start();
            engine.inputEnabled = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (engine != null)
        {
            GameView engine = getEngine();
            // The current scene gets the result first; when it returns true the result is consumed
            // and the superclass never sees it.
            if (engine.scene == null ? false : engine.scene.onActivityResult(requestCode, resultCode, data))
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		Hud.getInstance();
		// Back is ignored while the Hud is active. Otherwise the quit dialog opens only while
		// dialogReady is set, and clearing it first keeps repeated presses from reopening it; with
		// the quit dialog disabled the app exits at once.
		if(Hud.isActive() == false) {
            if(engine.quitDialogEnabled) {
                if(engine.dialogReady) {
                    engine.dialogReady = false;
                    activity.showDialog(0);
                }
            } else {
                exitApp();
            }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getApplication();

		// A failed session check exits before any receiver, service or engine is set up.
		boolean sessionValid = DeviceInfo.initSession(this);
		if(sessionValid == false) {
			exitApp();
			return;
		}

		screenReceiver = new ScreenStateReceiver(this);
		screenFilter = new IntentFilter();
		screenFilter.addAction("android.intent.action.USER_PRESENT");
		screenFilter.addAction("android.intent.action.SCREEN_ON");
		screenFilter.addAction("android.intent.action.SCREEN_OFF");
		super.registerReceiver(screenReceiver, screenFilter);
		DeviceInfo.initCacheClient();
		DeviceInfo.loadResKey(this);
		DeviceInfo.prepareEnvironment();
		DeviceInfo.prepareResources();
		DeviceInfo.prepareSettings();
		DeviceServices.audioManager = (AudioManager)super.getSystemService("audio");
		DeviceServices.vibrator = (Vibrator)super.getSystemService("vibrator");
		DeviceServices.keyguardManager = (KeyguardManager)super.getSystemService("keyguard");
		// Stream 3 is STREAM_MUSIC; setting it to its own current volume with flags 0 leaves the
		// level unchanged.
		int volume = DeviceServices.audioManager.getStreamVolume(3);
		DeviceServices.audioManager.setStreamVolume(3, volume, 0);
		Window w = super.getWindow();
		// Flag 128 is FLAG_KEEP_SCREEN_ON, and the hardware volume keys then control the music
		// stream.
		w.addFlags(128);
		w.setVolumeControlStream(3);
		activity = this;
		currentUrl = DeviceInfo.getServerBase();
		resumed = false;
		unlocked = false;
		new SoundManager();
		GameData gameData = null;
		SoundManager.init();
		// GameData and the engine are rebuilt together after any exception, with a 15 ms pause
		// between tries; onCreate does not return until both exist and the engine is the content
		// view.
		while(gameData == null || engine == null) {
			try {
				gameData = new GameData();
				engine = GameView.create(gameData, GameActivity.instance);
				setContentView(engine);
			} catch(Exception e) {
				engine = null;
				gameData = null;
				try {
					Thread.sleep(15L);
					gameData = null;
				} catch(Exception e2) {
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		int lengthFilterCount = 0;
		AlertDialog.Builder adb = null;
		// Dialog 3 is built as a plain Dialog, so no builder is made for it; ids outside 0 to 4
		// fall through to null.
		if(id != 3) {
			adb = new AlertDialog.Builder(GameActivity.instance);
		}
		switch(id) {
			case 0:
				adb.setTitle("\u78ba\u8a8d");
				adb.setMessage("\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002\n\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f");
				 adb.setPositiveButton("\u306f\u3044", new ConfirmClickListener(this));
				 adb.setNegativeButton("\u3044\u3044\u3048", new ResetClickListener(this));
				 adb.setOnCancelListener(new ResetCancelListener(this));

				 Dialog dialog1 = adb.create();
				 return dialog1;
			case 1:
				inputField = new EditText(GameActivity.instance);
				int screenWidth = getScreenWidth();
				int screenHeight = getScreenHeight();
				// The field width is the shorter screen side, e.g. 720 on a 720 by 1280 screen.
				if(screenWidth < screenHeight)
					screenWidth = getScreenWidth();
				else
					screenWidth = getScreenHeight();
				inputField.setWidth(screenWidth);
				inputField.setSingleLine(true);
				lengthFilterCount = 16;
				inputFilters = new InputFilter[1];
				inputFilters[0] = new InputFilter.LengthFilter(lengthFilterCount);
				inputField.setFilters(inputFilters);
				adb.setTitle(GameView.dialogTitle);
				adb.setView(inputField);
				 adb.setPositiveButton("\uff2f\uff2b", new TextConfirmListener(this));
				 adb.setOnCancelListener(new TextCancelListener(this));

				 Dialog dialog2 = adb.create();
				 return dialog2;
			case 2:
				loginLayout = new LinearLayout(this);
				userNameField = new EditText(this);
				passwordField = new EditText(this);
				// Input type 1 is plain text and 129 adds the password variation, which masks the
				// second field.
				userNameField.setInputType(1);
				passwordField.setInputType(129);
				userNameField.setLayoutParams(wrapParams);
				passwordField.setLayoutParams(wrapParams);
				userNameField.setText("");
				passwordField.setText("");
				userNameField.setHint("\u30e6\u30fc\u30b6\u30fc\u540d");
				passwordField.setHint("\u30d1\u30b9\u30ef\u30fc\u30c9");
				loginLayout.setOrientation(1);
				loginLayout.addView(userNameField);
				loginLayout.addView(passwordField);
				adb.setTitle("\u8a8d\u8a3c\u304c\u5fc5\u8981\u3067\u3059");
				adb.setView(loginLayout);
				 adb.setPositiveButton("\u30ed\u30b0\u30a4\u30f3", new SubmitClickListener(this));
				 adb.setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb", new LauncherDialogOkListener(this));
				 adb.setOnCancelListener(new LauncherDialogCancelListener(this));

				 Dialog dialog3 = adb.create();
				 return dialog3;
			case 3:
				topLayout = new LinearLayout(this);
				topLayout.setLayoutParams(fullSizeParams);
				topLayout.setOrientation(1);

				buttonLayout = new LinearLayout(this);
				buttonLayout.setLayoutParams(wrapParams);
				buttonLayout.setOrientation(0);

				webView = new WebView(this);
				// Each setWebViewClient call replaces the previous client, so only the
				// UrlOverrideWebViewClient set below stays in effect.
				webView.setWebViewClient(new InitialWebViewClient(this));
				webView.getSettings().setPluginState(WebSettings.PluginState.ON);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setUseWideViewPort(false);
				webView.getSettings().setLoadWithOverviewMode(true);
				// Cache mode 2 is LOAD_NO_CACHE, so every page load goes to the network.
				webView.getSettings().setCacheMode(2);
				webView.getSettings().setBuiltInZoomControls(false);
				webView.setWebViewClient(new LauncherWebViewClient(this));
				webView.setBackgroundColor(-1);
				webView.setLayoutParams(weightParams);
				topLayout.addView(webView);

				Button backBtn = new Button(this);
				backBtn.setText("\u623b\u308b");
				backBtn.setLayoutParams(smallWeightParams);
				backBtn.setOnClickListener(new LaunchClickListener(this));
				buttonLayout.addView(backBtn);

				Button closeBtn = new Button(this);
				closeBtn.setText("\u9589\u3058\u308b");
				closeBtn.setLayoutParams(smallWeightParams);
				closeBtn.setOnClickListener(new DismissClickListener(this));
				buttonLayout.addView(closeBtn);

				topLayout.addView(buttonLayout);
				webView.setWebViewClient(new UrlOverrideWebViewClient(this));
				Dialog webDialog = new Dialog(this);
				// Feature 1 removes the title bar; the flags set FLAG_FULLSCREEN and clear
				// FLAG_LAYOUT_IN_SCREEN, and with match-parent size and a transparent background
				// the layout fills the screen.
				webDialog.requestWindowFeature(1);
				webDialog.setContentView(topLayout);
				webDialog.getWindow().setFlags(1024, 1280);
				webDialog.getWindow().setLayout(-1, -1);
				webDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				webDialog.setOnDismissListener(new DialogDismissListener(this));
				webDialog.setOnCancelListener(new DialogDismissCancelListener(this));
				// Unlike the builder dialogs, this one is shown here while being created.
				webDialog.show();
				return webDialog;
			case 4:
				authLayout = new LinearLayout(this);
				authLayout.setOrientation(0);
				inputFields = new EditText[1];
				int inputFieldIndex = 0;
				// Both loops run exactly once, since the index passes 0 after the first pass, so
				// one field is built and added.
				do {
					if(inputFieldIndex > 0)
						break;
					inputFields[0] = new EditText(GameActivity.instance);
					inputFields[0].setGravity(17);
					inputFields[0].setLayoutParams(weightParams);
					inputFields[0].setWidth(0);
					inputFields[0].setSingleLine(true);
					float scaleFactor = Settings.System.getFloat(getContentResolver(), "font_scale", 1.0F);
					float baseTextSize = inputFields[0].getTextSize();
					// getTextSize already includes the system font scale, so dividing by it and
					// setting the size in pixels (unit 0) cancels the scale: 30 px at scale 1.5
					// becomes 20 px.
					float adjustedTextSize = baseTextSize / scaleFactor;
					inputFields[0].setTextSize(0, adjustedTextSize);
					// Input is limited to 19 characters and passed through
					// AlphanumericInputFilter; IME option 0x10000000 is IME_FLAG_NO_EXTRACT_UI,
					// which keeps the full-screen editor from replacing the dialog in landscape.
					int alphaLimit = 19;
					passwordFilters = new InputFilter[2];
					passwordFilters[0] = new InputFilter.LengthFilter(alphaLimit);
					passwordFilters[1] = new AlphanumericInputFilter(this, (byte) 0);
					inputFields[0].setFilters(passwordFilters);
					int imeOptions = 0x10000000;
					inputFields[0].setImeOptions(imeOptions);
					inputFieldIndex++;
				} while(true);
				inputFieldIndex = 0;
				do {
					if(inputFieldIndex > 0)
						break;
					authLayout.addView(inputFields[0]);
					inputFieldIndex++;
				} while(true);
				adb.setTitle(GameView.dialogTitle);
				adb.setView(authLayout);
				 adb.setPositiveButton("\uff2f\uff2b", new InputConfirmListener(this));
				 adb.setOnCancelListener(new InputCancelListener(this));

				 Dialog dialog4 = adb.create();
				 return dialog4;
		}
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();

		DeviceServices.vibrate(1, 0);
		engine.paused = true;
		Hud.getInstance();
		Hud.setMode(0);
		// Channels 0 to 3 are stopped one by one; onResume then moves any channel still flagged as
		// playing into the paused state.
		for(int channelIndex = 0; channelIndex < 4; channelIndex++) {
			SoundManager.stop(channelIndex);
		}
		GameData.pause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		int inputType = 0;
		// Android calls this before each showDialog display, including the first, so the sound
		// switch is reset to 0 every time.
		SoundSwitch.setSoundState(0);
		switch(id) {
			case 0:

				currentDialog = dialog;
				scriptDialogShown = true;
				break;
			case 1:
				// touchCount picks the input class and pauseCount 1 adds the 0x80 password
				// variation: touchCount 0 gives 2, a number field; touchCount 1 or 2 gives 1,
				// text; touchCount 1 with pauseCount 1 gives 0x81, masked text.
				if(GameView.touchCount == 0)
					inputType = 2;
				if(GameView.touchCount == 1)
					inputType |= 1;
				if(GameView.touchCount == 2)
					inputType |= 1;
				if(GameView.pauseCount == 0)
					inputType |= 0;
				if(GameView.pauseCount == 1)
					inputType |= 0x80;
				inputField.setInputType(inputType);
				// When soundMuted is set, any text left from an earlier showing is cleared.
				if(GameView.soundMuted) {
					inputField.setText("");
				}
				currentDialog = dialog;
				inputDialogShown = true;
				currentDialog.setTitle(GameView.dialogTitle);
				break;
			case 2:
				userNameField.setText("");
				passwordField.setText("");

				currentDialog = dialog;
				loginDialogShown = true;
				break;
			case 3:
				// Each opening restarts the history with statusText as slot 0, the page
				// navigateBack falls back to.
				urlHistory[0] = GameView.statusText;
				webView.loadUrl(urlHistory[0]);
				historySize = 1;
				currentDialog = dialog;
				webDialogShown = true;
				break;
			case 4:
				int inputFieldIndex = 0;
				do {
					if(inputFieldIndex > 0)
						break;
					// 0x1081 is text with the password variation and capital-letter input.
					inputFields[0].setInputType(0x1081);
					if(GameView.soundMuted)
						inputFields[0].setText("");
					inputFieldIndex++;
				} while(true);
				inputFields[0].requestFocus();
				currentDialog = dialog;
				multiInputShown = true;
				currentDialog.setTitle(GameView.dialogTitle);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		int channelIndex;
        if(engine != null) {
            if(DeviceServices.audioManager.isMusicActive()) {
            	SoundManager.musicActive = true;
            } else {
            	SoundManager.musicActive = false;
            }
            // Each channel still flagged as playing is marked paused, takes its loop value into
            // pending and its channel id into positions, and is no longer flagged as playing.
            for(channelIndex = 0; channelIndex < 4; channelIndex++) {
                if(SoundManager.playing[channelIndex] == true) {
                    SoundManager.paused[channelIndex] = true;
                    SoundManager.pending[channelIndex] = SoundManager.loop[channelIndex];
                    SoundManager.positions[channelIndex] = SoundManager.channelIds[channelIndex];
                    SoundManager.playing[channelIndex] = false;
                }
            }
            InputState.reset();
            resumed = true;
            // unlocked is set only when the keyguard is not restricting input; otherwise it keeps
            // its earlier value.
            if(!DeviceServices.keyguardManager.inKeyguardRestrictedInputMode()) {
                unlocked = true;
            }
        }
        GameData.resume();
        engine.paused = false;
        Hud.getInstance();
        Hud.setMode(1);
	}
}
