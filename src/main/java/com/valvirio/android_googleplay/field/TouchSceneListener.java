/*
 * Touch handlers for CharacterMakeScene cells. A press, or a touch on a widget with flag 16, reads
 * the TouchPayload from the widget owner, stores its cellIndex in pendingSelection and sends its
 * value to the engine twice, with first argument 0 then 1. busy and cancelRequested are shared
 * scene flags: a press clears both, and a touch-down sets both. Every handler returns false.
 */
package com.valvirio.android_googleplay.field;

import android.view.MotionEvent;
import app.billing.ButtonListener;
import app.billing.Widget;

final class TouchSceneListener implements ButtonListener {

    @Override
    public final boolean onPress(Widget widget) {
        TouchPayload payload = (TouchPayload) widget.getOwner();
        CharacterMakeScene.busy = false;
        CharacterMakeScene.cancelRequested = false;
        CharacterMakeScene.pendingSelection = payload.cellIndex;
        MtxLauncher.getEngine().handleDeviceButton(0, payload.value);
        MtxLauncher.getEngine().handleDeviceButton(1, payload.value);
        return false;
    }

    @Override
    public final boolean onRepeat(Widget widget, int i) {
        // 0 saves the widget state and leaves only flag 64 of 8, 16, 64 and 128 set; 1 restores
        // it. Any value clears the pending selection.
        switch (i) {
        case 0:
            widget.saveState();
            widget.setFlag(8, false);
            widget.setFlag(16, false);
            widget.setFlag(64, true);
            widget.setFlag(128, false);
            break;
        case 1:
            widget.restoreState();
        }
        CharacterMakeScene.pendingSelection = -1;
        return false;
    }

    @Override
    public final boolean onTouchCancel(Widget widget, MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onTouchDown(Widget widget, MotionEvent event) {
        // Only widgets with flag 16 react to touches.
        if (widget.hasFlag(16)) {
            TouchPayload payload = (TouchPayload) widget.getOwner();
            CharacterMakeScene.busy = true;
            CharacterMakeScene.cancelRequested = true;
            CharacterMakeScene.pendingSelection = payload.cellIndex;
            MtxLauncher.getEngine().handleDeviceButton(0, payload.value);
            MtxLauncher.getEngine().handleDeviceButton(1, payload.value);
        }
        return false;
    }

    @Override
    public final boolean onTouchMove(Widget widget, MotionEvent event) {
        // After a touch-down has set busy, each move re-sends the selection. While not busy, a
        // move only sets flag 64.
        if (widget.hasFlag(16))
            if (!CharacterMakeScene.busy) {
                widget.setFlag(64, true);
            } else {
                TouchPayload payload = (TouchPayload) widget.getOwner();
                CharacterMakeScene.busy = true;
                CharacterMakeScene.cancelRequested = true;
                CharacterMakeScene.pendingSelection = payload.cellIndex;
                MtxLauncher.getEngine().handleDeviceButton(0, payload.value);
                MtxLauncher.getEngine().handleDeviceButton(1, payload.value);
            }
        return false;
    }

    @Override
    public final boolean onTouchUp(Widget widget, MotionEvent event) {
        // Ends the touch: clears busy so that later moves only set flag 64, and turns flag 64 off.
        if (widget.hasFlag(16)) {
            CharacterMakeScene.busy = false;
            widget.setFlag(64, false);
        }
        return false;
    }

}
