/*
 * Cancelling the script dialog clears MtxLauncher's current dialog and its script-shown flag,
 * without the exit that ConfirmClickListener performs.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;

final class ResetCancelListener implements android.content.DialogInterface.OnCancelListener {

	final MtxLauncher launcher;

	ResetCancelListener(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		MtxLauncher.currentDialog = null;
		MtxLauncher.scriptDialogShown = false;
	}
}
