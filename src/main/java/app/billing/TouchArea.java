/*
 * Tracks one pointer inside a rectangle and turns its press, moves and release into
 * TouchAreaListener calls, recording a release within 250 ms as a swipe passed to Hud.setScores.
 * create inserts the area at position 2 of InputManager. addHandler moves child handlers out of
 * the manager into the area, so they get a touch only when the area marks the event relevant, and
 * get buttons through onButton. The flags gate the work: 0x01 must be set for presses and drawing,
 * 0x02 stops touch tracking and resets any press, and 0x08, 0x10 and 0x20 change release matching,
 * move tracking and drawing.
 */
package app.billing;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import app.game.GameView;
import app.game.Hud;
import app.game.Painter;

import java.util.Vector;

public final class TouchArea implements InputHandler
{
    protected int flags;
    protected int savedFlags;
    /**
     * pressCount is 1 while a press that began inside the bounds is held, and 0 otherwise.
     * pointerId is -1 when no pointer is tracked.
     */
    protected int pressCount;
    protected int pointerId;
    protected boolean saved;

    protected boolean dragging;
    protected int lastX;
    protected int lastY;
    protected int deltaX;
    protected int deltaY;

    protected long downTime;
    protected Point downPoint;
    protected Point delta;
    protected int angle;
    protected int distance;

    /**
     * The same array is reused for each swipe, laid out as delta x, delta y, angle, distance, like
     * GestureInput's state buffer.
     */
    protected int[] swipeState;

    protected Rect bounds;
    protected Rect extraBounds;
    protected Vector handlers;

    protected GestureTracker tracker;
    protected TouchAreaListener listener;

    protected TouchArea()
    {
        flags = 0;
        savedFlags = 0;
        pressCount = 0;
        pointerId = -1;
        saved = false;

        dragging = false;
        lastX = 0;
        lastY = 0;
        deltaX = 0;
        deltaY = 0;

        downTime = 0;
        downPoint = new Point(-1, -1);
        delta = new Point(0, 0);
        angle = 0;
        distance = 0;

        swipeState = new int[4];

        bounds = new Rect();
        extraBounds = new Rect();
        handlers = new Vector();

        // Starts with 0x01 and 0x20 set. listener is still null and 0x02 is clear, so no reset
        // runs here.
        setFlag(0x21, true);
    }

    public static TouchArea create()
    {
        TouchArea area = new TouchArea();

        InputManager.instance.insertHandler(area);

        return area;
    }

    /**
     * Rect.contains counts the left and top edges but not the right and bottom: with bounds (0, 0,
     * 100, 50), (99, 49) is inside and (100, 0) is not. A cleared 0x01 makes every point miss.
     */
    private boolean containsPoint(int x, int y)
    {
        return (!hasFlag(0x01)) ? false : bounds.contains(x, y);
    }

    private boolean drawChildren(Painter painter)
    {
        if (!hasFlag(0x01))
            return false;

        boolean sourceEvent = false;

        try
        {
            // Children draw from last to first, as in InputManager.dispatchDraw. Any exception
            // ends the loop, and the result so far is returned.
            for (int i = handlers.size() - 1; i >= 0; --i)
            {
                if (((InputHandler)handlers.get(i)).draw(painter))
                {
                    sourceEvent = true;
                    break;
                }
            }
        }
        catch (Throwable ex)
        {
        }

        return sourceEvent;
    }

    public final synchronized int addHandler(InputHandler handler)
    {
        // Taking the handler out of InputManager means it hears events only through this area.
        InputManager.instance.unregister(handler);

        int index = handlers.indexOf(handler);

        if (index < 0)
        {
            handlers.add(handler);

            index = handlers.indexOf(handler);
        }

        return index;
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        // Width and height become right and bottom, so setBounds(10, 20, 100, 50) stores (10, 20,
        // 120, 70).
        bounds.set(x, y, x + width, y + height);
    }

    public final void setFlag(int mask, boolean value)
    {
        if (value)
            flags |= mask;
        else
            flags &= ~mask;

        // This reset runs on every call while 0x02 is set, not only when 0x02 changes. It drops
        // any press, and onDragEnd fires if a press was held or 0x08 is set.
        if (hasFlag(0x02))
        {
            if ((pressCount != 0 || hasFlag(0x08)) && (listener != null))
                listener.onDragEnd(this);

            pressCount = 0;
            pointerId = -1;
            dragging = false;
        }
    }

    public final void setListener(TouchAreaListener listener)
    {
        this.listener = listener;
    }

    public final void setTracker(GestureTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public final boolean onKeyDown(int button)
    {
        return false;
    }

    @Override
    public final boolean draw(Painter painter)
    {
        return (hasFlag(0x20)) ? drawChildren(painter) : false;
    }

    @Override
    public final boolean onTouch(MotionEvent event)
    {
        int action = event.getAction();
        int rawX = (int)event.getX();
        int rawY = (int)event.getY();

        rawX = GameView.toScreenX(rawX);
        rawY = GameView.toScreenY(rawY);

        boolean sourceEvent = false;

        // The whole pointer block is skipped while 0x02 is set. That leaves sourceEvent false, so
        // the children get nothing.
        if (!hasFlag(0x02))
        {
            int touchCount = event.getPointerCount();
            // Android packs the acting pointer's index into bits 8 to 15 and the action into the
            // low byte. screenX and screenY are that pointer's position.
            int pointerIndex = (action & 0xff00) >> 8;
            int masked = action & 0xff;
            int activeId = event.getPointerId(pointerIndex);
            int screenX = GameView.toScreenX((int)event.getX(pointerIndex));
            int screenY = GameView.toScreenY((int)event.getY(pointerIndex));

            // The switch runs once for each pointer in the event, with the same masked action
            // every time. The down and up cases check pointerId, so a later pass finds nothing
            // left to do.
            for (int i = 0; i < touchCount; ++i)
            {
                int id = event.getPointerId(i);
                int x = GameView.toScreenX((int)event.getX(i));
                int y = GameView.toScreenY((int)event.getY(i));

                switch (masked)
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Only one pointer is tracked at a time, so a second finger is ignored
                        // while one is held.
                        if (pointerId != -1)
                            break;

                        // With 0x01 clear, handling ends here before the children see the event.
                        if (!hasFlag(0x01))
                            return false;

                        if (containsPoint(screenX, screenY))
                        {
                            pressCount = 1;
                            pointerId = activeId;

                            dragging = true;
                            lastX = screenX;
                            lastY = screenY;
                            deltaX = 0;
                            deltaY = 0;

                            downTime = System.currentTimeMillis();
                            downPoint.x = screenX;
                            downPoint.y = screenY;

                            if (listener != null)
                                listener.onDragStart(this);

                            sourceEvent = true;
                        }

                        // With 0x10, the pointer is claimed even outside the bounds, where
                        // pressCount stays 0 and no onDragStart is sent.
                        if (hasFlag(0x10))
                            pointerId = activeId;

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        // With 0x08, the release must come from the pointer this action names.
                        // Without it, any pointer in the event that carries the tracked id
                        // matches.
                        int releaseId = hasFlag(0x08) ? activeId : id;

                        if (pointerId == releaseId)
                        {
                            containsPoint(screenX, screenY);

                            if ((pressCount != 0) || hasFlag(0x08))
                            {
                                long totalTime = System.currentTimeMillis() - downTime;

                                // For example, a press at (200, 300) released at (200, 240) after
                                // 100 ms gives delta (0, -60), angle -90 and distance 60.
                                if (totalTime < 250)
                                {
                                    delta.x = x - downPoint.x;
                                    delta.y = y - downPoint.y;

                                    angle = (int)(Math.toDegrees(Math.atan2(delta.y, delta.x)));
                                    distance = (int)(Math.sqrt((delta.x * delta.x) + (delta.y * delta.y)));

                                    swipeState[0] = delta.x;
                                    swipeState[1] = delta.y;
                                    swipeState[2] = angle;
                                    swipeState[3] = distance;

                                    Hud.setScores(swipeState);
                                }

                                if (listener != null)
                                    listener.onDragEnd(this);
                            }

                            pressCount = 0;
                            pointerId = -1;
                            dragging = false;
                        }

                        // Every release and every move marks the event for the children, tracked
                        // or not. A press does so only when it starts a drag.
                        sourceEvent = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (dragging || hasFlag(0x10))
                        {
                            // Moves count only from the tracked pointer while it stays inside the
                            // bounds. For example, moving from last (50, 50) to (58, 47) gives
                            // deltaX 8 and deltaY -3, read through getDeltaX and getDeltaY.
                            if ((pointerId == id) && (containsPoint(x, y)))
                            {
                                deltaX = x - lastX;
                                deltaY = y - lastY;
                                lastX = x;
                                lastY = y;

                                if (listener != null)
                                    listener.onDragMove(this);
                            }
                        }

                        sourceEvent = true;
                        break;
                    default:
                        break;
                }
            }
        }

        if (sourceEvent)
        {
            try
            {
                int handlerCount = handlers.size();

                // The area never consumes an event itself: it returns true only when a child does.
                // Children are asked in order, and an exception ends the loop with false.
                for (int j = 0; j < handlerCount; ++j)
                {
                    if (((InputHandler)handlers.get(j)).onTouch(event))
                        return true;
                }
            }
            catch (Throwable ex)
            {
            }
        }

        return false;
    }

    public final synchronized int removeHandler(InputHandler handler)
    {
        int index = handlers.indexOf(handler);

        if (index >= 0)
            handlers.remove(handler);

        return index;
    }

    public final void setExtraBounds(int x, int y, int width, int height)
    {
        extraBounds.set(x, y, x + width, y + height);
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
        // The listener hears every button, whatever the flags, before the children are asked in
        // order.
        if (listener != null)
            listener.onDragKey(this, button);

        try
        {
            int handlerCount = handlers.size();

            for (int i = 0; i < handlerCount; ++i)
            {
                if (((InputHandler)handlers.get(i)).onButton(button))
                    return true;
            }
        }
        catch (Throwable ex)
        {
        }

        return false;
    }

    /**
     * Removes each child and then the area from InputManager. The area's own child list is left as
     * it is.
     */
    public final synchronized void unregister()
    {
        int handlerCount = handlers.size();

        for (int i = 0; i < handlerCount; ++i)
            InputManager.instance.unregister((InputHandler)handlers.get(i));

        InputManager.instance.unregister(this);
    }

    public final boolean hasFlag(int mask)
    {
        return (flags & mask) != 0;
    }

    public final GestureTracker getTracker()
    {
        return tracker;
    }

    public final int getDeltaX()
    {
        return deltaX;
    }

    public final int getDeltaY()
    {
        return deltaY;
    }

    /**
     * Only the first save counts until restoreFlags runs, so nested saves keep the oldest flags.
     */
    public final void saveFlags()
    {
        if (!saved)
        {
            savedFlags = flags;
            saved = true;
        }
    }

    /**
     * Restoring also ends any press, sending onDragEnd if a press was held or the restored flags
     * include 0x08. Without a prior save it does nothing.
     */
    public final void restoreFlags()
    {
        if (saved)
        {
            flags = savedFlags;
            saved = false;

            if ((pressCount != 0) || hasFlag(0x08))
            {
                if (listener != null)
                    listener.onDragEnd(this);
            }

            pressCount = 0;
            pointerId = -1;
            dragging = false;
        }
    }
}
