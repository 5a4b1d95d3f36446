/*
 * Wraps one deferred Widget. handleEvent sets its highlight and draws it each call, always
 * returning false. dispose removes the widget and nulls the field, so no call may follow it.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import app.billing.Widget;

final class TouchSceneHolder {
    Widget scene = Widget.createDeferred();

    public TouchSceneHolder() {}

    public final void dispose() {
        Widget widget;
        widget = this.scene;
        widget.remove();
        this.scene = null;
    }

    public final boolean handleEvent(Painter p, boolean highlighted) {
        Widget widget = scene;
        widget.setHighlighted(highlighted);
        Widget target = scene;
        target.drawWidget(p);
        return false;
    }
}
