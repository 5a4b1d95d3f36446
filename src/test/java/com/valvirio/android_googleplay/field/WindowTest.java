package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import app.game.InputState;
import app.game.Painter;
import com.valvirio.android_googleplay.dqmw.ShopState;
import com.a.game.Renderer;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The window, command and message system as the facilities load and drive it. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {

    // InputState ids as the game view presses them: up, down, ok, cancel (HUD button 0)
    private static final int UP = 17;
    private static final int DOWN = 19;
    private static final int OK = 5;
    private static final int CANCEL = 21;

    private Host host;

    /** The program runs as a phone starts it; its loop is paused so the test feeds the frames. */
    @Before
    public void start() throws Exception {
        host = Host.start();
        host.engine.paused = true;
        host.idle(50);
        InputState.reset();
    }

    @After
    public void stop() throws Exception {
        // a paused loop never reaches the frame that ends it
        host.engine.paused = false;
        host.stop();
        BattleCommands.release();
        InputState.reset();
        ActorRegistry.partyCount = 0;
        ActorRegistry.labelTexts = null;
    }

    /** One frame with key id pressed, then one with it let go, as the game loop feeds them. */
    private static boolean key(int id) {
        InputState.press(id);
        boolean going = frame();
        InputState.release(id);
        InputState.update();
        return going;
    }

    private static boolean frame() {
        InputState.update();
        return ShopController.updateState();
    }

    /**
     * The text the windows put on screen, as the game's Painter hands it to the canvas. (The
     * test shares the other tests' sandbox, so its canvas does not rasterise.)
     */
    private static String shown(boolean shop) {
        StringBuilder text = new StringBuilder();
        Renderer r = new Renderer();
        r.canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text.append(s);
                super.drawText(s, x, y, paint);
            }
        };
        Painter p = new Painter();
        p.renderState = r;
        if (shop) {
            ShopController.dispatchEvent(p);
        } else {
            CombineController.draw(p);
        }
        return text.toString();
    }

    @Test
    public void shopMenuMovesItsCursorPicksOnOkAndBacksOutOnCancel() {
        // No code loads the HUD's label texts yet (the shop sets its buttons' labels from them).
        ActorRegistry.labelTexts = new String[64];
        Arrays.fill(ActorRegistry.labelTexts, "");
        assertTrue(ShopController.start());
        ShopController.pendingState = 0;
        // the shop's opening message, as updateState opens it when the shop has news
        BattleCommands.openWindow(926, 0, 0);
        assertTrue(shown(true).contains("The shopkeeper has news for you."));
        key(OK);
        String menu = shown(true);
        assertTrue(menu.contains("Welcome! What can I do for you?"));
        assertTrue(menu.contains("Buy") && menu.contains("Sell") && menu.contains("Leave"));

        key(DOWN);
        assertEquals(1, BattleCommands.getCursor(900));
        key(UP);
        key(UP);
        assertEquals(2, BattleCommands.getCursor(900));
        key(DOWN);
        assertTrue(key(OK));
        assertEquals(0, ShopController.mode);
        assertTrue(shown(true).contains("What would you like to buy?"));

        // back from the item list returns to the menu; a tap on a row picks that row
        key(CANCEL);
        assertTrue(shown(true).contains("Welcome! What can I do for you?"));
        frame();
        host.tap(60, 96);
        frame();
        assertEquals(1, ShopController.mode);
        assertTrue(shown(true).contains("What would you like to sell?"));

        // back on the menu leaves the shop as "Leave" does
        key(CANCEL);
        assertEquals(1, BattleCommands.getCursor(900));
        assertFalse(key(CANCEL));
        assertEquals(2, ShopController.mode);
        assertEquals("", shown(true));
    }

    @Test
    public void combineFillsTheChosenNameIntoItsNextWindow() {
        assertTrue(CombineController.reloadMessages());
        ActorRegistry.partyCount = 1;
        CombineController.pair[0] = 0;
        CombineController.pair[1] = 1;
        CombineController.monsterName = "Slimey";
        // the name is confirmed as CombineController.update asks for it; its frame takes the key
        BattleCommands.setCommand(312, 326, 0);
        InputState.press(OK);
        InputState.update();
        assertTrue(CombineController.update());
        String next = shown(false);
        assertTrue(next, next.contains("Where shall Slimey go?"));
        assertTrue(next.contains("Party") && next.contains("Storage"));
    }

    @Test
    public void visitMenuTakesTheCancelKeyAndEnds() {
        ShopState.openMainMenu();
        InputState.update();
        assertTrue(ShopState.updateState());
        InputState.press(CANCEL);
        InputState.update();
        assertFalse(ShopState.updateState());
        assertFalse(BattleCommands.isActive());
    }
}
