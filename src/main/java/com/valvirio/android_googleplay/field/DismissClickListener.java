/*
 * A click on the view dismisses MtxLauncher.currentDialog, so that field must be set when the
 * click arrives.
 */
package com.valvirio.android_googleplay.field;

import android.view.View;

final class DismissClickListener implements android.view.View.OnClickListener {

	final MtxLauncher launcher;

	DismissClickListener(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	@Override
	public final void onClick(View view) {
		MtxLauncher.currentDialog.dismiss();
	}
}
