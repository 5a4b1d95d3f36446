/*
 * Passes a widget's hold state to the engine from MtxLauncher.getEngine(). Touch down and sliding
 * back on call handleDeviceButton with 0 and the action id; release and sliding off call it with
 * 1. Completed taps and onRepeat do nothing, and every callback returns false.
 */
package app.billing;

import android.view.MotionEvent;

import com.valvirio.android_googleplay.field.MtxLauncher;

public class PressListener implements ButtonListener {

    private int actionId;

    public PressListener(int id) {
        this.actionId = id;
    }

    @Override
    public boolean onPress(Widget widget) {
        return false;
    }

    @Override
    public boolean onRepeat(Widget widget, int count) {
        return false;
    }

    @Override
    public boolean onTouchCancel(Widget widget, MotionEvent event) {
        MtxLauncher.getEngine().handleDeviceButton(1, this.actionId);
        return false;
    }

    @Override
    public boolean onTouchDown(Widget widget, MotionEvent event) {
        MtxLauncher.getEngine().handleDeviceButton(0, this.actionId);
        return false;
    }

    @Override
    public boolean onTouchMove(Widget widget, MotionEvent event) {
        // Widget.onTouch calls this only when a tracked pointer re-enters the hit area, not on
        // every move.
        MtxLauncher.getEngine().handleDeviceButton(0, this.actionId);
        return false;
    }

    @Override
    public boolean onTouchUp(Widget widget, MotionEvent event) {
        MtxLauncher.getEngine().handleDeviceButton(1, this.actionId);
        return false;
    }
}
