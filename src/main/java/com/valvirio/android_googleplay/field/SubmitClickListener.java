/*
 * Submitting the login dialog clears MtxLauncher's current dialog and its login-shown flag, then
 * calls resetDialog2 on the engine, which is read from MtxLauncher.engine at click time.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;
import app.game.GameView;

final class SubmitClickListener implements android.content.DialogInterface.OnClickListener {

	final MtxLauncher launcher;

	SubmitClickListener(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		MtxLauncher.currentDialog = null;
		MtxLauncher.loginDialogShown = false;
		GameView gameview = MtxLauncher.engine;
		launcher.userNameField.getText().toString();
		launcher.passwordField.getText().toString();
		gameview.resetDialog2();
	}
}
