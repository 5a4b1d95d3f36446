/*
 * Wraps a deferred Widget. open sets its highlight and draws it, getSelection returns its owner as
 * TouchParams, and release removes it and nulls the field, so release must be the last call.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import app.billing.Widget;

final class MenuHandle
{
    // creator
    public MenuHandle()
    {
        menu = Widget.createDeferred();
    }

    // attributes
    Widget menu;

    // operations
    public final void release()
    {
        menu.remove();
        menu = null;
    }

    public final boolean open( Painter paint, boolean selected )
    {
        menu.setHighlighted( selected );
        menu.drawWidget( paint );
        return false;
    }

    public final TouchParams getSelection()
    {
        return ( (TouchParams)menu.getOwner() );
    }

}
