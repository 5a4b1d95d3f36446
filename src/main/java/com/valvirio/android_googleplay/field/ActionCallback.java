/*
 * Button listener for action widgets; touch events are ignored. A press stores the owner's
 * actionId in ActorRegistry.currentAction and sends handleDeviceButton 0 and then 1 for its
 * targetIndex. onRepeat resets currentAction to -1 whatever the repeat value.
 */
package com.valvirio.android_googleplay.field;

import android.view.MotionEvent;
import app.billing.ButtonListener;
import app.billing.Widget;

final class ActionCallback implements ButtonListener
{
    @Override
    public final boolean onTouchDown( Widget w0, MotionEvent evt )
    {
        return false;
    }

    @Override
    public final boolean onTouchUp( Widget w0, MotionEvent evt )
    {
        return false;
    }

    @Override
    public final boolean onTouchMove( Widget w0, MotionEvent evt )
    {
        return false;
    }

    @Override
    public final boolean onTouchCancel( Widget w0, MotionEvent evt )
    {
        return false;
    }

    @Override
    public final boolean onRepeat( Widget w0, int repeat )
    {
        // Case 0 saves the widget state, clears flags 8, 16 and 128 and sets 64; case 1 restores
        // the state saved by case 0.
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
        ActorRegistry.currentAction = -1;
        return false;
    }

    @Override
    public final boolean onPress( Widget w0 )
    {
        ActionParams ui = (ActionParams)w0.getOwner();
        ActorRegistry.currentAction = ui.actionId;
        MtxLauncher.getEngine().handleDeviceButton( 0, ui.targetIndex );
        MtxLauncher.getEngine().handleDeviceButton( 1, ui.targetIndex );
        return false;
    }

}
