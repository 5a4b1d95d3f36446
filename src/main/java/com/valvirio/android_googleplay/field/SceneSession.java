/*
 * Wraps one deferred widget and draws it unhighlighted. release() removes it and nulls the field,
 * so onTouch must not be called afterward.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import app.billing.Widget;

final class SceneSession {
	Widget session = Widget.createDeferred();

	public final void release() {
		this.session.remove();
		this.session = null;
	}

	public final boolean onTouch(Painter painter) {
		this.session.setHighlighted(false);
		this.session.drawWidget(painter);
		return false;
	}

	public SceneSession() {
	}
}
