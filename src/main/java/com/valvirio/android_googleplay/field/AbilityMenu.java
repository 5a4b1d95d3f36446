/*
 * Owns one TouchArea created at construction. release unregisters it and nulls the field, so
 * dispatch must not be called after release.
 */
package com.valvirio.android_googleplay.field;

import app.billing.TouchArea;
import app.billing.Widget;

final class AbilityMenu
{
    // creator
    public AbilityMenu()
    {
        menu = TouchArea.create();
    }

    // attributes
    TouchArea menu;

    // operations
    public final void release()
    {
        menu.unregister();
        menu = null;
    }

    public final void dispatch( Widget w0 )
    {
        menu.removeHandler( w0 );
    }

};
