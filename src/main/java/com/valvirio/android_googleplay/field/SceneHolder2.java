/*
 * Holds a deferred Widget made at construction; release removes it and leaves scene null, so the
 * holder must not be used afterwards.
 */
package com.valvirio.android_googleplay.field;

import app.billing.Widget;

final class SceneHolder2 {

    Widget scene;

    public SceneHolder2() {
        this.scene = Widget.createDeferred();
    }

    public final void release() {
        this.scene.remove();
        this.scene = null;
    }
}
