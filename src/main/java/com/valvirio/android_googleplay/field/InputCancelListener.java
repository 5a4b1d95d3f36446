/*
 * Cancelling the multi-field input dialog clears MtxLauncher's dialog state and sends the engine
 * result 1 with an empty string through setDialog4.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;

final class InputCancelListener implements android.content.DialogInterface.OnCancelListener {

	final MtxLauncher launcher;

	InputCancelListener(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		MtxLauncher.currentDialog = null;
		MtxLauncher.multiInputShown = false;
		MtxLauncher.engine.setDialog4(1, "");
	}
}
