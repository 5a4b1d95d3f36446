/*
 * When the web dialog is dismissed, clears MtxLauncher's current dialog and its web-shown flag,
 * then has the engine clear its third dialog.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;

final class DialogDismissListener implements android.content.DialogInterface.OnDismissListener {

	final MtxLauncher launcher;

	DialogDismissListener(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	@Override
	public final void onDismiss(DialogInterface dialoginterface) {
		MtxLauncher.currentDialog = null;
		MtxLauncher.webDialogShown = false;
		MtxLauncher.engine.clearDialog3();
	}
}
