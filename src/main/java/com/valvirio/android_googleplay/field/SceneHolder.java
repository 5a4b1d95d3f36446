/*
 * Wraps one deferred Widget: handleEvent draws it unhighlighted with the given Painter, and
 * dispose removes it and drops the reference.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import app.billing.Widget;

final class SceneHolder
{
    Widget scene;
    
    public SceneHolder()
    {
        scene = Widget.createDeferred();
    }
    
    public final void dispose()
    {
        scene.remove();
        scene = null;
    }
    
    public final boolean handleEvent( Painter p )
    {
        scene.setHighlighted( false );
        scene.drawWidget( p );
        
        return false;
    }
};
