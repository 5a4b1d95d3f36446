/*
 * Confirming the multi-field input dialog clears the shared dialog state and sends the engine
 * result 0 with the first field's text, with every hyphen removed; for example, 12-34 is sent as
 * 1234.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;

final class InputConfirmListener implements android.content.DialogInterface.OnClickListener {

	final MtxLauncher launcher;

	InputConfirmListener(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		MtxLauncher.currentDialog = null;
		MtxLauncher.multiInputShown = false;
		String s = launcher.inputFields[0].getText().toString().replace("-", "");
		MtxLauncher.engine.setDialog4(0, s);
	}
}
