/*
 * Keeps per-frame button bitmasks, one bit per button id. press and release record events as they
 * arrive; update, called once per frame, latches them into the masks getState returns by type: 0
 * new presses, 1 held keys, 2 triggered, 3 releases. Held keys trigger on their first frame and
 * again each frame once the repeat delay has run down.
 */
package app.game;

public final class InputState {
    private static int state = 0;
    private static int current = 0;
    private static int pendingDown = 0;
    private static int pendingUp = 0;
    private static int prevPendingUp = 0;
    private static int pendingRelease = 0;
    private static int triggered = 0;
    private static int reserved = 0;
    private static int lastTriggered = 0;
    
    private static int repeatTimer = 0;
    private static int repeatDelay = 5;

    public static void reset() {
        state = 0;
        current = 0;
        pendingDown = 0;
        pendingUp = 0;
        triggered = 0;
        prevPendingUp = 0;
        pendingRelease = 0;
    }

    /**
     * Java shifts an int by the low five bits only, so button id 32 would set bit 0 again.
     */
    public static void press(int buttonId) {
        int mask = 1 << buttonId;
        pendingDown |= mask;
        pendingUp |= mask;
    }

    public static void release(int buttonId) {
        int mask = 1 << buttonId;
        pendingRelease |= mask;
        pendingUp &= ~mask;
    }

    /**
     * Latches the keys of the last frame; held keys trigger again once the repeat delay runs out.
     */
    public static void update() {
        current = pendingDown;
        pendingDown = 0;

        prevPendingUp = pendingRelease;
        pendingRelease = 0;

        triggered = 0;

        if (current != 0) {
            triggered = current;
            lastTriggered = current;
            repeatTimer = repeatDelay;
        } else if (pendingUp != 0 && pendingUp == lastTriggered) {
            repeatTimer = Math.max(repeatTimer - 1, 0);
            if (repeatTimer == 0) {
                triggered = pendingUp;
            }
        }
    }

    public static int getState(int type) {
        int result = 0;
        if (type == 0) {
            result = current;
        } else if (1 == type) {
            result = pendingUp;
        } else if (2 == type) {
            result = triggered;
        } else if (3 == type) {
            result = prevPendingUp;
        }
        return result;
    }

    /**
     * isHeld tests keys pressed since the last update, while isPressed tests keys still held.
     */
    public static boolean isHeld(int buttonMask) {
        return (getState(0) & buttonMask) != 0;
    }

    public static boolean isPressed(int buttonMask) {
        return (getState(1) & buttonMask) != 0;
    }

    public static boolean isTriggered(int buttonMask) {
        return (getState(2) & buttonMask) != 0;
    }
}
