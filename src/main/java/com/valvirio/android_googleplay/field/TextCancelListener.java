/*
 * Cancelling the single-line input dialog clears MtxLauncher's current dialog and its input-shown
 * flag, and reports result 1 with an empty string through setDialog1.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;

final class TextCancelListener implements android.content.DialogInterface.OnCancelListener {
	final MtxLauncher launcher;

	TextCancelListener(MtxLauncher MtxLauncher1) {
		launcher = MtxLauncher1;
	}
	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		MtxLauncher.currentDialog = null;
		MtxLauncher.inputDialogShown = false;
		MtxLauncher.engine.setDialog1(1, "");
	}
}
