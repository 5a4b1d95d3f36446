/*
 * Button listener for menu scene items whose only action comes on press. There the widget's owner,
 * which must be a SceneParam, supplies the state id stored in MonsterSelectScene.pendingResult and
 * the option sent to the engine as device button 0, then 1. Every callback returns false.
 */
package com.valvirio.android_googleplay.field;

import android.view.MotionEvent;

import app.billing.ButtonListener;
import app.billing.Widget;

final class MenuSceneListener implements ButtonListener {

    @Override
    public final boolean onTouchDown(Widget widget, MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onPress(Widget widget) {
        SceneParam menuParam = (SceneParam) widget.getOwner();
        MonsterSelectScene.pendingResult = menuParam.stateId;
        MtxLauncher.getEngine().handleDeviceButton(0, menuParam.option);
        MtxLauncher.getEngine().handleDeviceButton(1, menuParam.option);
        return false;
    }

    @Override
    public final boolean onTouchUp(Widget widget, MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onTouchMove(Widget widget, MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onTouchCancel(Widget widget, MotionEvent event) {
        return false;
    }

    /**
     * Arg 0 saves the widget state and sets its flags; arg 1 restores the saved state. Any arg
     * clears pendingResult to -1.
     */
    @Override
    public final boolean onRepeat(Widget widget, int arg) {
        switch (arg) {
            case 0:
                widget.saveState();
                widget.setFlag(8, false);
                widget.setFlag(16, false);
                widget.setFlag(64, true);
                widget.setFlag(128, false);
                break;
            case 1:
                widget.restoreState();
                break;
            default:
        }

        MonsterSelectScene.pendingResult = -1;
        return false;
    }

}
