/*
 * Button listener whose press records the stage id and hands the owner's slot to the engine. Every
 * callback returns false.
 */
package com.valvirio.android_googleplay.field;

import android.view.MotionEvent;
import app.billing.ButtonListener;
import app.billing.Widget;

final class SceneListener implements ButtonListener {
	@Override
	public final boolean onTouchDown(Widget widget, MotionEvent motionEvent) {
		return false;
	}

	@Override
	public final boolean onTouchUp(Widget widget, MotionEvent motionEvent) {
		return false;
	}

	@Override
	public final boolean onRepeat(Widget widget, int n) {
		// Code 0 saves the widget state before changing flags, and code 1 restores it. Any code
		// clears stageId to -1.
		switch (n) {
		case 0: {
			widget.saveState();
			widget.setFlag(8, false);
			widget.setFlag(16, false);
			widget.setFlag(64, true);
			widget.setFlag(128, false);
			break;
		}
		case 1: {
			widget.restoreState();
			break;
		}
		}
		DialogManager.stageId = -1;
		return false;
	}

	@Override
	public final boolean onTouchMove(Widget widget, MotionEvent motionEvent) {
		return false;
	}

	@Override
	public final boolean onPress(Widget widget) {
		// The widget's owner must be a LaunchParams. Its slot is sent with button code 0 and then
		// 1.
		LaunchParams object = (LaunchParams) widget.getOwner();
		DialogManager.stageId = object.stageId;
		MtxLauncher.getEngine().handleDeviceButton(0, object.slot);
		MtxLauncher.getEngine().handleDeviceButton(1, object.slot);
		return false;
	}

	@Override
	public final boolean onTouchCancel(Widget widget, MotionEvent motionEvent) {
		return false;
	}
}
