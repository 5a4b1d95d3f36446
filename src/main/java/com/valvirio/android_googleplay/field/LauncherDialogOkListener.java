/*
 * On any dialog button click, whatever the which value, clears MtxLauncher's static current dialog
 * and login-shown flag, then calls resetDialog2 on the shared engine.
 */
package com.valvirio.android_googleplay.field;

import android.content.DialogInterface;

final class LauncherDialogOkListener implements DialogInterface.OnClickListener
{
	LauncherDialogOkListener(MtxLauncher owner)
	{
		launcher = owner;
	}
	
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
      MtxLauncher.currentDialog = null;
      MtxLauncher.loginDialogShown = false;
      MtxLauncher.engine.resetDialog2();
    }
	
	final MtxLauncher launcher;
}
