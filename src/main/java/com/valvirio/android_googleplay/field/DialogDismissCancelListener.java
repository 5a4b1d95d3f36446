/*
 * When the dialog is cancelled, dismisses the dialog held in MtxLauncher.currentDialog. That field
 * must not be null when the cancel arrives.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;

final class DialogDismissCancelListener implements android.content.DialogInterface.OnCancelListener {

	final MtxLauncher launcher;

	DialogDismissCancelListener(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface) {
		MtxLauncher.currentDialog.dismiss();
	}
}
