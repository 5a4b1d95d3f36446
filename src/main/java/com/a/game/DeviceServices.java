/*
 * Static slots for system services, which must be assigned before use. vibrate only acts on mode
 * 1: onoff 1 vibrates for 5000 ms and any other onoff cancels.
 */
package com.a.game;

import android.app.KeyguardManager;
import android.media.AudioManager;
import android.os.Vibrator;

public final class DeviceServices {

    public static Vibrator vibrator;

    public static AudioManager audioManager;

    public static KeyguardManager keyguardManager;

    public static final void vibrate(int mode, int onoff) {
        switch (mode) {
            case 1:
                if (onoff == 1) {
                    vibrator.vibrate(5000);
                } else {
                    vibrator.cancel();
                }
                break;
            default:
                break;
        }
    }

}
