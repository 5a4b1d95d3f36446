/*
 * Declares seven callbacks that every registered handler provides. InputManager treats a true
 * result from any callback but update as consuming the event, and stops passing it on.
 */
package app.billing;

import android.view.MotionEvent;

import app.game.Painter;

public abstract interface InputHandler
{
    public abstract boolean onKeyDown(int keyCode);
    public abstract boolean draw(Painter painter);
    public abstract boolean onTouch(MotionEvent event);
    public abstract boolean update();
    public abstract boolean onKeyUp(int keyCode);
    public abstract boolean isBusy();
    public abstract boolean onButton(int keyCode);
}
