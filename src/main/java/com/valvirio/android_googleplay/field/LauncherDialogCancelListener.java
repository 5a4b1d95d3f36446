/*
 * On dialog cancel, clears MtxLauncher's static current dialog and login-shown flag, then calls
 * resetDialog2 on the shared engine.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;

final class LauncherDialogCancelListener implements DialogInterface.OnCancelListener
{
	LauncherDialogCancelListener(MtxLauncher owner)
	{
		launcher = owner;
	}
	
    @Override
    public final void onCancel(DialogInterface dialog)
    {
      MtxLauncher.currentDialog = null;
      MtxLauncher.loginDialogShown = false;
      MtxLauncher.engine.resetDialog2();
    }
	
	final MtxLauncher launcher;

}
