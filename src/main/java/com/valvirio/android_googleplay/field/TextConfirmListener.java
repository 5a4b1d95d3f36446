/*
 * Confirming the single-line input dialog clears the shared dialog state and passes result 0, with
 * the field's text unchanged, to the engine through setDialog1.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;

final class TextConfirmListener implements android.content.DialogInterface.OnClickListener {

	final MtxLauncher launcher;

	TextConfirmListener(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		MtxLauncher.currentDialog = null;
		MtxLauncher.inputDialogShown = false;
		String s = launcher.inputField.getText().toString();
		MtxLauncher.engine.setDialog1(0, s);
	}
}
