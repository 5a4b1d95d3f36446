/*
 * This button handler for the script dialog only clears MtxLauncher's current dialog and its
 * script-shown flag; unlike ConfirmClickListener, it does not exit.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;

final class ResetClickListener implements android.content.DialogInterface.OnClickListener {

	final MtxLauncher launcher;

	ResetClickListener(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		MtxLauncher.currentDialog = null;
		MtxLauncher.scriptDialogShown = false;
	}
}
