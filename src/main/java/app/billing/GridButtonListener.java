/*
 * Sends touches on one ButtonGrid button to the engine as key 31, after letting PressListener
 * handle each touch first. The press and repeat callbacks send nothing.
 */
package app.billing;

import android.view.MotionEvent;

import com.valvirio.android_googleplay.field.MtxLauncher;

final class GridButtonListener extends PressListener
{
    private static final int KEY_PRESS   = 0;
    private static final int KEY_RELEASE = 1;
    private static final int GRID_KEY    = 31;

    final ButtonGrid owner;

    public GridButtonListener(ButtonGrid buttonGrid, int actionId)
    {
        super(actionId);

        owner = buttonGrid;
    }

    @Override
    public final boolean onPress(Widget widget)
    {
        return false;
    }

    @Override
    public final boolean onRepeat(Widget widget, int state)
    {
        return false;
    }

    /**
     * Each touch callback runs the PressListener version before signalling the engine, and returns
     * false whatever the superclass returned. Down and up send code 0; move and cancel send code
     * 1.
     */
    @Override
    public final boolean onTouchDown(Widget widget, MotionEvent event)
    {
        super.onTouchDown(widget, event);
        MtxLauncher.getEngine().handleDeviceButton(KEY_PRESS, GRID_KEY);
        return false;
    }

    @Override
    public final boolean onTouchUp(Widget widget, MotionEvent event)
    {
        super.onTouchUp(widget, event);
        MtxLauncher.getEngine().handleDeviceButton(KEY_PRESS, GRID_KEY);
        return false;
    }

    @Override
    public final boolean onTouchMove(Widget widget, MotionEvent event)
    {
        super.onTouchMove(widget, event);
        MtxLauncher.getEngine().handleDeviceButton(KEY_RELEASE, GRID_KEY);
        return false;
    }

    @Override
    public final boolean onTouchCancel(Widget widget, MotionEvent event)
    {
        super.onTouchCancel(widget, event);
        MtxLauncher.getEngine().handleDeviceButton(KEY_RELEASE, GRID_KEY);
        return false;
    }
}
