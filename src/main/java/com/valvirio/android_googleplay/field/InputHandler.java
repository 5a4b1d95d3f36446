/*
 * Handles button callbacks for field widgets. A press reads the widget's owner as a PointData,
 * stores its state in FieldMap.currentMapId and sends its value to the engine as device button 0
 * and then 1. The repeat callback saves or restores the widget's state and then clears
 * FieldMap.currentMapId to -1. Every callback returns false.
 */
package com.valvirio.android_googleplay.field;

import android.view.MotionEvent;
import app.billing.ButtonListener;
import app.billing.Widget;

final class InputHandler implements ButtonListener
{
    @Override
    public final boolean onPress( Widget w )
    {
        // The widget's owner must be a PointData; any other owner throws ClassCastException here.
        PointData data = (PointData) w.getOwner();
        
        FieldMap.currentMapId = data.state;
        
        // The same value is sent under code 0 and then code 1, in that order.
        MtxLauncher.getEngine().handleDeviceButton( 0, data.value );
        MtxLauncher.getEngine().handleDeviceButton( 1, data.value );
        
        return false;
    }
    
    @Override
    public final boolean onTouchDown( Widget w, MotionEvent event )
    {
        return false;
    }
    
    @Override
    public final boolean onTouchUp( Widget w, MotionEvent event )
    {
        return false;
    }
    
    @Override
    public final boolean onTouchMove( Widget w, MotionEvent event )
    {
        return false;
    }
    
    @Override
    public final boolean onTouchCancel( Widget w, MotionEvent event )
    {
        return false;
    }
    
    @Override
    public final boolean onRepeat( Widget w, int code )
    {
        switch( code )
        {
            // saveState comes before the flag changes, so the state saved is the one from before
            // flags 8, 16, 64 and 128 are set; code 1 calls restoreState instead.
            case 0:
                w.saveState();
                w.setFlag( 8, false );
                w.setFlag( 16, false );
                w.setFlag( 64, true );
                w.setFlag( 128, false );
                break;
            
            case 1:
                w.restoreState();
                break;
            
            default:
                break;
        }
        
        // Runs for every code, including unknown ones, so any id set by onPress is dropped after a
        // repeat.
        FieldMap.currentMapId = (-1);
        
        return false;
    }
}
