/*
 * Static front for the heads-up controls: two action buttons, a button grid menu, a directional
 * panel and a gesture counter, with touch, key, button and draw events passed on to the shared
 * InputManager. init must run first, since the other calls use the widgets it creates. The two
 * buttons trade places whenever button 0 is disabled, and commitScores copies the counter state
 * into stats for the stat getters.
 */
package app.game;

import android.view.MotionEvent;

import app.billing.AnimatedWidget;
import app.billing.ButtonGrid;
import app.billing.DpadPanel;
import app.billing.GestureInput;
import app.billing.InputManager;
import app.billing.TapListener;
import app.cache.AnimatedSprite;
import com.a.game.Renderer;

public final class Hud {

    public static Hud instance = new Hud();

    /**
     * Labels of the two buttons; an empty label forces its button disabled in refreshButton.
     */
    private static String[] labels = { "", "" };
    /**
     * True while buttons 0 and 1 have traded positions; placeButton then writes to the other
     * index.
     */
    private static boolean swapped = false;
    private static GestureInput counters;
    private static DpadPanel overlay;
    private static int[] touchX = new int[2];
    private static int[] touchY = new int[2];
    private static int[] stats = new int[4];
    private static AnimatedWidget[] buttonViews;
    private static ButtonGrid menu;

    private Hud() {
    }

    public static Hud getInstance() {
        return instance;
    }

    public static void setIndicator(int index) {
        buttonViews[0].selectQueue(index);
    }

    public static boolean onTouch(MotionEvent motionEvent) {
        return InputManager.instance.dispatchTouch(motionEvent);
    }

    public static void init() {
        if (InputManager.instance == null) {
            InputManager.instance = new InputManager();
        }
        buttonViews = new AnimatedWidget[2];
        for (int i = 0; i < 2; ++i) {
            AnimatedWidget button = AnimatedWidget.createAnimated();
            buttonViews[i] = button;
            button.setLayer(Renderer.argb(255, 255, 255, 96));
            buttonViews[i].setDisabledColor(Renderer.rgb(152, 152, 144));
            buttonViews[i].setLabel("");
            buttonViews[i].setColor(Renderer.rgb(240, 240, 232));
            buttonViews[i].setFlag(1, false);
            buttonViews[i].setListener(new TapListener(i + 21));
            // Slot i sits at x = i * 88 on the top row, so button 0 starts at (0,0) and button 1
            // at (88,0).
            Hud.placeButton(i, 0 + i * 88, 0);
        }
        menu = ButtonGrid.create();
        overlay = DpadPanel.create();
        counters = GestureInput.create();
    }

    public static void setPosition(int x, int y) {
        overlay.setCenter(x, y);
    }

    /**
     * This function sets the button's bounds and its hit rect.
     */
    public static void placeButton(int index, int x, int y) {
        // While swapped, the position asked for one button goes to the other, so placeButton(0,
        // 10, 20) moves button 1.
        if (swapped) {
            index = index == 0 ? 1 : 0;
        }
        touchX[index] = x;
        touchY[index] = y;
        buttonViews[index].setBounds(x, y, 88, 88);
        // The hit rect is inset 4 pixels on each side, an 80 by 80 target inside the 88 by 88
        // bounds.
        buttonViews[index].setHitRect(x + 4, y + 4, 80, 80);
    }

    /**
     * Sets the image of the button at index.
     */
    public static void setButtonImage(int index, Sprite sprite) {
        buttonViews[index].setImage(sprite);
    }

    public static void drawButtonImage(int index, Sprite sprite, int x, int y) {
        buttonViews[0].setPart(index, sprite, x, y);
    }

    public static void setScores(int[] numbers) {
        counters.restoreState(numbers);
    }

    public static void setScoreAt(int[] values, int position) {
        buttonViews[0].enqueue(values, position);
    }

    public static void render(Painter g) {
        InputManager.instance.dispatchDraw(g);
    }

    public static void setBackground(Sprite img) {
        menu.bindTexture(img);
    }

    public static void setFrame(Sprite img, AnimatedSprite spriteData) {
        overlay.bind(img, spriteData);
    }

    public static void setMessage(String label) {
        buttonViews[0].setLabelText(label);
    }

    public static void setVisible(boolean visibility) {
        overlay.setVisible(visibility);
    }

    public static void setLabel(int index, String label) {
        if (index < 2) {
            labels[index] = label;
            buttonViews[index].setLabel(label);
            refreshButton(index, true);
        }
    }

    public static void refreshButton(int index, boolean enabled) {
        // An empty label overrides the caller, so a button without text is never enabled.
        if (labels[index].length() == 0) {
            enabled = false;
        }
        AnimatedWidget button = buttonViews[index];
        button.setFlag(1, enabled);
        boolean flag = Hud.buttonViews[0].hasFlag(1);
        if (swapped) {
            // swapped is cleared before swapSlots here and set only after it below, so swapSlots
            // always runs with swapped false and placeButton does not remap indices mid-swap; with
            // buttons at (0,0) and (88,0), disabling button 0 moves it to (88,0) and button 1 to
            // (0,0).
            if (flag) {
                swapped = false;
                swapSlots();
            }
        } else if (!flag) {
            swapSlots();
            swapped = true;
        }


    }

    public static void setHighlight(int index, boolean highlighted) {
        buttonViews[index].setFlag(128, highlighted);
    }

    public static boolean isKeyDown(int keyCode) {
        return InputManager.instance.dispatchKeyDown(keyCode);
    }

    public static void clearCounters() {
        counters.setFlag(2, false);
    }

    public static boolean isKeyTapped(int keyCode) {
        return InputManager.instance.dispatchKeyUp(keyCode);
    }

    public static int getStatTwo() {
        return stats[2];
    }

    public static boolean setMode(int mode) {
        // Mode 0 saves each button's state, forces flags 8 and 16 off and 64 on; mode 1 restores
        // it and re-checks label and swap; other modes leave the buttons alone before the
        // InputManager sees the mode.
        for (int i = 0; i < 2; ++i) {
            switch (mode) {
                case 0:
                    buttonViews[i].saveState();
                    buttonViews[i].setFlag(8, false);
                    buttonViews[i].setFlag(16, false);
                    buttonViews[i].setFlag(64, true);
                    continue;
                case 1:
                    buttonViews[i].restoreState();
                    refreshButton(i, true);
                    continue;
            }
        }
        return InputManager.instance.dispatchButton(mode);
    }

    public static int getStatThree() {
        return stats[3];
    }

    public static void tick() {
        menu.relayout();
    }

    public static boolean isActive() {
        return InputManager.instance.anyBusy();
    }

    public static boolean commitScores() {
        counters.takeState(stats);
        return InputManager.instance.updateAll();
    }

    private static void swapSlots() {
        // Only slot 0's corner is saved, since placeButton(0, ...) overwrites it before slot 1 is
        // placed.
        int xTmp = touchX[0];
        int yTmp = touchY[0];
        Hud.placeButton(0, touchX[1], touchY[1]);
        placeButton(1, xTmp, yTmp);
    }
}
