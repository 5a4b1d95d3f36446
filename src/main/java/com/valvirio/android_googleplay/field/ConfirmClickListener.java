/*
 * Handles the confirm button of the script dialog: it clears MtxLauncher's shared dialog reference
 * and its script-shown flag, then exits the app.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;

final class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {

	final MtxLauncher launcher;

	ConfirmClickListener(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		MtxLauncher.currentDialog = null;
		MtxLauncher.scriptDialogShown = false;
		MtxLauncher.exitApp();
	}
}
