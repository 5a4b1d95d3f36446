/*
 * Button listener for target widgets that drives BattleCommands. Touch down and move publish the
 * owner's startX and startY as targetX and targetY, while up, cancel and repeat reset them to -1.
 * On widgets with flag 16, touch down fires the command: it copies the start position and dragStep
 * into lastX, lastY and lastStep, sends handleDeviceButton 0 then 1, and calls commit unless
 * commandId is 20. onPress fires the same way but leaves confirmed and active false.
 */
package com.valvirio.android_googleplay.field;

import android.view.MotionEvent;
import app.billing.ButtonListener;
import app.billing.Widget;

final class TargetCallback implements ButtonListener
{
    @Override
    public final boolean onPress( Widget w0 )
    {
        TouchParams ui = (TouchParams)w0.getOwner();
        BattleCommands.confirmed = false;
        BattleCommands.active = false;
        BattleCommands.lastY = ui.startY;
        BattleCommands.lastX = ui.startX;
        BattleCommands.lastStep = ui.dragStep;
        MtxLauncher.getEngine().handleDeviceButton( 0, ui.commandId );
        MtxLauncher.getEngine().handleDeviceButton( 1, ui.commandId );
        if ( ui.commandId != 20 ) {
            BattleCommands.commit();
        }
        return false;
    }

    @Override
    public final boolean onTouchDown( Widget w0, MotionEvent evt )
    {
        TouchParams ui = (TouchParams)w0.getOwner();

        // Bit 0x80000 or 0x100000 in the owner's flags stops the target position from being
        // updated, so flags 0x80001 leave targetX and targetY unchanged.
        if ( ( ui.flags & ( 0x80000 | 0x100000 ) ) == 0 ) {
            BattleCommands.targetX = ui.startX;
            BattleCommands.targetY = ui.startY;
        }

        if ( w0.hasFlag( 16 ) ) {
            BattleCommands.confirmed = true;
            BattleCommands.active = true;
            BattleCommands.lastY = ui.startY;
            BattleCommands.lastX = ui.startX;
            BattleCommands.lastStep = ui.dragStep;
            MtxLauncher.getEngine().handleDeviceButton( 0, ui.commandId );
            MtxLauncher.getEngine().handleDeviceButton( 1, ui.commandId );
            if ( ui.commandId != 20 ) {
                BattleCommands.commit();
            }
        }

        return false;
    }

    @Override
    public final boolean onTouchUp( Widget w0, MotionEvent evt )
    {
        BattleCommands.targetX = -1;
        BattleCommands.targetY = -1;

        // On flag-16 widgets, release clears confirmed and turns flag 64 off, and onTouchMove then
        // reads confirmed to choose its branch.
        if ( w0.hasFlag( 16 ) ) {
            BattleCommands.confirmed = false;
            w0.setFlag( 64, false ); // off
        }
        return false;
    }

    @Override
    public final boolean onTouchCancel( Widget w0, MotionEvent evt )
    {
        BattleCommands.targetX = -1;
        BattleCommands.targetY = -1;

        return false;
    }

    @Override
    public final boolean onTouchMove( Widget w0, MotionEvent evt )
    {
        TouchParams ui = (TouchParams)w0.getOwner();

        if ( ( ui.flags & ( 0x80000 | 0x100000 ) ) == 0 ) {
            BattleCommands.targetX = ui.startX;
            BattleCommands.targetY = ui.startY;
        }

        if ( w0.hasFlag( 16 ) ) {
            // After release has cleared confirmed, a move only sets flag 64. While confirmed is
            // still true from touch down, every move fires the command again, including another
            // commit.
            if ( BattleCommands.confirmed == false ) {
                w0.setFlag( 64, true ); // on
            } else {
                BattleCommands.confirmed = true;
                BattleCommands.active = true;
                BattleCommands.lastY = ui.startY;
                BattleCommands.lastX = ui.startX;
                BattleCommands.lastStep = ui.dragStep;
                MtxLauncher.getEngine().handleDeviceButton( 0, ui.commandId );
                MtxLauncher.getEngine().handleDeviceButton( 1, ui.commandId );
                if ( ui.commandId != 20 ) {
                    BattleCommands.commit();
                }
            }
        }

        return false;
    }

    @Override
    public final boolean onRepeat( Widget w0, int repeat )
    {
        // Case 0 saves the state, clears flags 8, 16 and 128 and sets 64; case 1 restores it. Both
        // cases then reset the last and target coordinates to -1.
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
        BattleCommands.targetX = -1;
        BattleCommands.targetY = -1;
        return false;
    }

}
