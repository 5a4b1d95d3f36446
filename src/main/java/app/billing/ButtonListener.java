/*
 * Declares six callbacks, each taking the Widget concerned: a press, a repeat with an int state,
 * and touch down, cancel, up and move with their MotionEvent.
 */
package app.billing;

import android.view.MotionEvent;

public abstract interface ButtonListener
{
    public abstract boolean onPress(Widget widget);
    public abstract boolean onRepeat(Widget widget, int state);
    public abstract boolean onTouchDown(Widget widget, MotionEvent event);
    public abstract boolean onTouchCancel(Widget widget, MotionEvent event);
    public abstract boolean onTouchUp(Widget widget, MotionEvent event);
    public abstract boolean onTouchMove(Widget widget, MotionEvent event);
}
