/*
 * Button listener for command widgets that passes touches to the engine using the owner's
 * TouchParams.commandId. Touch down and every move send handleDeviceButton(0, commandId), while
 * touch up and cancel send handleDeviceButton(1, commandId). onPress does nothing. onRepeat saves
 * state and forces flag 64 on (case 0) or restores state (case 1), and always resets
 * BattleCommands.lastX and lastY to -1.
 */
package com.valvirio.android_googleplay.field;

import android.view.MotionEvent;
import app.billing.ButtonListener;
import app.billing.Widget;

final class CommandCallback implements ButtonListener
{
    @Override
    public final boolean onPress( Widget w0 )
    {
        return false;
    }

    @Override
    public final boolean onRepeat( Widget w0, int repeat )
    {
        switch ( repeat ) {
            case 0:
                w0.saveState();
                w0.setFlag( 8, false ); // off
                w0.setFlag( 16, false ); // off
                w0.setFlag( 64, true ); // on
                w0.setFlag( 128, false ); // off
                break;
            case 1:
                w0.restoreState();
                break;
        }
        BattleCommands.lastY = -1;
        BattleCommands.lastX = -1;
        return false;
    }

    @Override
    public final boolean onTouchDown( Widget w0, MotionEvent evt )
    {
        TouchParams ui = (TouchParams)w0.getOwner();
        MtxLauncher.getEngine().handleDeviceButton( 0, ui.commandId );
        return false;
    }

    @Override
    public final boolean onTouchUp( Widget w0, MotionEvent evt )
    {
        TouchParams ui = (TouchParams)w0.getOwner();
        MtxLauncher.getEngine().handleDeviceButton( 1, ui.commandId );
        return false;
    }

    @Override
    public final boolean onTouchCancel( Widget w0, MotionEvent evt )
    {
        TouchParams ui = (TouchParams)w0.getOwner();
        MtxLauncher.getEngine().handleDeviceButton( 1, ui.commandId );
        return false;
    }

    @Override
    public final boolean onTouchMove( Widget w0, MotionEvent evt )
    {
        TouchParams ui = (TouchParams)w0.getOwner();
        MtxLauncher.getEngine().handleDeviceButton( 0, ui.commandId );
        return false;
    }

}
