/*
 * Marks MtxLauncher as unlocked when the user unlocks the device, or when the screen turns on
 * while the keyguard is not restricting input.
 */
package com.valvirio.android_googleplay.field;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.a.game.DeviceServices;

final class ScreenStateReceiver extends BroadcastReceiver {

	final MtxLauncher launcher;

	ScreenStateReceiver(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("android.intent.action.USER_PRESENT"))
			MtxLauncher.setUnlocked(true);
		// Screen on alone is not enough, because the keyguard may still be up. USER_PRESENT covers
		// the unlock that follows.
		if (action.equals("android.intent.action.SCREEN_ON") && !DeviceServices.keyguardManager.inKeyguardRestrictedInputMode())
			MtxLauncher.setUnlocked(true);
		action.equals("android.intent.action.SCREEN_OFF");
	}
}
