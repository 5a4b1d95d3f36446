/*
 * Maps state 1 to flag 1 and any other value to 0, then calls DeviceServices.vibrate(1, flag).
 */
package app.game;

import com.a.game.DeviceServices;

public final class SoundSwitch
{

    public final static void setSoundState(int state)
    {
        int flag = 0;
        if (state == 1)
        {
            flag = 1;
        }
        DeviceServices.vibrate(1, flag);
    }
    
}
