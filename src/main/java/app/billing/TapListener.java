/*
 * Reports a finished tap to the engine by calling handleDeviceButton with 0 and then 1 for the
 * action id, both from onPress; all touch-phase callbacks do nothing.
 */
package app.billing;

import android.view.MotionEvent;

import com.valvirio.android_googleplay.field.MtxLauncher;

public final class TapListener implements ButtonListener {

    private int actionId;

    public TapListener(int id) {
        this.actionId = id;
    }

    @Override
    public final boolean onTouchDown(Widget widget, MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onTouchUp(Widget widget, MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onTouchCancel(Widget widget, MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onTouchMove(Widget widget, MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onRepeat(Widget widget, int count) {
        return false;
    }

    /**
     * Widget calls onPress on a release inside the hit area after a touch-down press, and on each
     * isBusy call while exclusive, so both values go out together every time.
     */
    @Override
    public final boolean onPress(Widget widget) {
        MtxLauncher.getEngine().handleDeviceButton(0, this.actionId);
        MtxLauncher.getEngine().handleDeviceButton(1, this.actionId);
        return false;
    }
}
