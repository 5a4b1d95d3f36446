/*
 * Wraps a deferred Widget; processInput sets its highlight from the flag, draws it with the
 * painter and always returns false.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import app.billing.Widget;

final class SceneInput {

    Widget scene;

    public SceneInput() {
        this.scene = Widget.createDeferred();
    }

    public final boolean processInput(Painter painter, boolean highlighted) {
        this.scene.setHighlighted(highlighted);
        this.scene.drawWidget(painter);
        return false;
    }
}
