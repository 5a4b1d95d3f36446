/*
 * Turns single-pointer touches into engine button events and swipe readings. While flag 0x01 is
 * set, a lift with no direction step since the press sends a press and a release of key 20. While
 * 0x02 is set, a move of more than 24 along its main axis from the last anchor presses one of four
 * direction keys, releasing the previous one first. A lift within 250 ms stores the swipe's delta,
 * angle and distance, which takeState hands out once and then clears. Both flags start set, and
 * every handler method returns false, so other handlers still see each event.
 */
package app.billing;

import android.graphics.Point;
import android.view.MotionEvent;

import app.game.GameView;
import app.game.MathUtil;
import app.game.Painter;

import com.valvirio.android_googleplay.field.MtxLauncher;

public final class GestureInput implements InputHandler
{
    /**
     * A lift sooner than this many milliseconds after the press counts as a swipe. A move must
     * exceed SWIPE_MIN_DISTANCE from the anchor to make a direction step.
     */
    private static final int SWIPE_MAX_TIME     = 250;
    private static final int SWIPE_MIN_DISTANCE =  24;

    /**
     * This is the first argument to handleDeviceButton: 0 presses and 1 releases the key given
     * second.
     */
    private static final int KEY_PRESS   = 0;
    private static final int KEY_RELEASE = 1;
    private static final int KEY_TAP     = 20;

    private static final int DIR_NONE  = -1;
    private static final int DIR_UP    = 17;
    private static final int DIR_RIGHT = 18;
    private static final int DIR_DOWN  = 19;
    private static final int DIR_LEFT  = 16;

    protected int flags;
    protected boolean pressed;
    /**
     * tracking stays true from a press until a direction step or a lift, so a lift after any step
     * sends no tap.
     */
    protected boolean tracking;
    protected long downTime;
    protected Point downPoint;
    protected Point upPoint;
    /**
     * lastPoint is the anchor that moves are measured from. It jumps to the finger each time a
     * direction step fires, and is (-1, -1) when idle.
     */
    protected Point lastPoint;
    protected Point swipeDelta;
    protected int swipeAngle;
    protected int swipeDistance;
    /**
     * pendingButton is the direction key currently held for the engine, or DIR_NONE.
     */
    protected int pendingButton;

    protected GestureInput()
    {
        flags = 0;

        pressed = false;
        tracking = false;
        downTime = 0;

        downPoint = new Point(-1, -1);
        upPoint = new Point(-1, -1);
        lastPoint = new Point(-1, -1);

        swipeDelta = new Point(0, 0);
        swipeAngle = 0;
        swipeDistance = 0;

        pendingButton = -1;

        setFlag(0x03, true);
    }

    public static GestureInput create()
    {
        GestureInput gesture = new GestureInput();

        InputManager.instance.register(gesture);

        return gesture;
    }

    private boolean hasFlag(int mask)
    {
        return (flags & mask) != 0;
    }

    // Switching a mode off releases the keys it may still hold
    public final void setFlag(int mask, boolean value)
    {
        // changed is true only when some bit of mask was set before clearing. Because hasFlag
        // tests any bit, setFlag(0x03, false) with only 0x01 set still sends releases for key 20
        // and for all four direction keys.
        boolean changed = (!value) && hasFlag(mask);

        if (value)
            flags |= mask;
        else
            flags &= ~mask;

        if (changed)
        {
            if (((mask & 0x01) != 0) && (!hasFlag(mask)))
                MtxLauncher.getEngine().handleDeviceButton(KEY_RELEASE, KEY_TAP);

            if (((mask & 0x02) != 0) && (!hasFlag(mask)))
            {
                MtxLauncher.getEngine().handleDeviceButton(KEY_RELEASE, DIR_LEFT);
                MtxLauncher.getEngine().handleDeviceButton(KEY_RELEASE, DIR_RIGHT);
                MtxLauncher.getEngine().handleDeviceButton(KEY_RELEASE, DIR_UP);
                MtxLauncher.getEngine().handleDeviceButton(KEY_RELEASE, DIR_DOWN);
            }
        }
    }

    /**
     * Writes back the four values takeState reads, in the same order, without touching the flags
     * or any press in progress.
     */
    public final void restoreState(int[] buffer)
    {
        swipeDelta.x = buffer[0];
        swipeDelta.y = buffer[1];

        swipeAngle = buffer[2];
        swipeDistance = buffer[3];
    }

    @Override
    public final boolean onKeyDown(int button)
    {
        return false;
    }

    @Override
    public final boolean draw(Painter painter)
    {
        return false;
    }

    @Override
    public final boolean onTouch(MotionEvent event)
    {
        // The action is compared unmasked, so secondary-pointer actions fall to
        // default and are ignored.
        // A cancel releases any held direction without a tap.
        int action = event.getAction();
        // Coordinates are mapped through GameView before any comparison, so every distance here is
        // in screen units.
        int x = (int)event.getX();
        int y = (int)event.getY();

        x = GameView.toScreenX(x);
        y = GameView.toScreenY(y);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                tracking = true;
                downTime = System.currentTimeMillis();

                downPoint.x = x;
                downPoint.y = y;
                lastPoint.x = x;
                lastPoint.y = y;
                break;
            case MotionEvent.ACTION_UP:
                // A tap goes out as a press and a release together, and only if no direction step
                // has cleared tracking since ACTION_DOWN.
                if (tracking)
                {
                    tracking = false;

                    if (hasFlag(0x01))
                    {
                        MtxLauncher.getEngine().handleDeviceButton(KEY_PRESS, KEY_TAP);
                        MtxLauncher.getEngine().handleDeviceButton(KEY_RELEASE, KEY_TAP);
                    }
                }

                if (pressed)
                {
                    pressed = false;
                    long totalTime = System.currentTimeMillis() - downTime;

                    // For example, a press at (100, 100) lifted at (130, 140) after 200 ms gives
                    // delta (30, 40), angle 53 (atan2 in degrees, truncated) and distance 50. A
                    // slower lift leaves the last stored swipe as it was.
                    if (totalTime < SWIPE_MAX_TIME)
                    {
                        swipeDelta.x = x - downPoint.x;
                        swipeDelta.y = y - downPoint.y;

                        swipeAngle = (int)(Math.toDegrees(Math.atan2(swipeDelta.y, swipeDelta.x)));
                        swipeDistance = (int)(Math.sqrt((swipeDelta.x * swipeDelta.x) + (swipeDelta.y * swipeDelta.y)));
                    }

                    // upPoint takes the press position, not the lift position, and downPoint
                    // returns to (-1, -1).
                    upPoint.x = downPoint.x;
                    upPoint.y = downPoint.y;
                    downPoint.x = -1;
                    downPoint.y = -1;

                    if (hasFlag(0x02) && pendingButton != DIR_NONE)
                        MtxLauncher.getEngine().handleDeviceButton(KEY_RELEASE, pendingButton);

                    pendingButton = DIR_NONE;
                    lastPoint.x = -1;
                    lastPoint.y = -1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed)
                {
                    int dx = x - lastPoint.x;
                    int dy = y - lastPoint.y;
                    int b = DIR_NONE;

                    // The larger axis decides, and a tie goes to the vertical test. For example,
                    // with anchor (100, 100) and the finger at (130, 110), dx 30 beats dy 10 and
                    // exceeds 24, so b is DIR_RIGHT. At (120, 110), dx 20 is too small and nothing
                    // happens.
                    if (MathUtil.abs(dx) > MathUtil.abs(dy))
                    {
                        if (dx < -SWIPE_MIN_DISTANCE)
                            b = DIR_LEFT;
                        if (dx > +SWIPE_MIN_DISTANCE)
                            b = DIR_RIGHT;
                    }
                    else
                    {
                        if (dy < -SWIPE_MIN_DISTANCE)
                            b = DIR_UP;
                        if (dy > +SWIPE_MIN_DISTANCE)
                            b = DIR_DOWN;
                    }

                    if (b != DIR_NONE)
                    {
                        // Repeating the held direction sends nothing new, while a change releases
                        // the old key before pressing the new one. pendingButton is updated even
                        // when 0x02 is clear.
                        if (b != pendingButton)
                        {
                            if (hasFlag(0x02) && pendingButton != DIR_NONE)
                                MtxLauncher.getEngine().handleDeviceButton(KEY_RELEASE, pendingButton);

                            pendingButton = b;

                            if (hasFlag(0x02))
                                MtxLauncher.getEngine().handleDeviceButton(KEY_PRESS, pendingButton);
                        }

                        lastPoint.x = x;
                        lastPoint.y = y;
                        tracking = false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressed && hasFlag(0x02) && pendingButton != DIR_NONE)
                    MtxLauncher.getEngine().handleDeviceButton(KEY_RELEASE, pendingButton);

                pressed = false;
                tracking = false;
                pendingButton = DIR_NONE;
                break;
            default:
                break;
        }

        return false;
    }

    public final void takeState(int[] buffer)
    {
        // buffer needs at least four ints, in the order delta x, delta y, angle, distance. Zeroing
        // afterwards means a second call before the next swipe reads all zeros.
        buffer[0] = swipeDelta.x;
        buffer[1] = swipeDelta.y;
        buffer[2] = swipeAngle;
        buffer[3] = swipeDistance;

        swipeDelta.x = 0;
        swipeDelta.y = 0;
        swipeAngle = 0;
        swipeDistance = 0;
    }

    @Override
    public final boolean update()
    {
        return false;
    }

    @Override
    public final boolean onKeyUp(int button)
    {
        return false;
    }

    @Override
    public final boolean isBusy()
    {
        return false;
    }

    @Override
    public final boolean onButton(int button)
    {
        return false;
    }
}
