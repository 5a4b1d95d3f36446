package com.valvirio.android_googleplay.field;

import android.view.View;

final class LaunchClickListener implements android.view.View.OnClickListener {

	final MtxLauncher launcher;

	LaunchClickListener(MtxLauncher p_instance) {
		launcher = p_instance;
	}

	/**
	 * Every click on the view, the web dialog's Back button, steps the stored launcher's page back.
	 */
	@Override
	public final void onClick(View view) {
		MtxLauncher.navigateBack(launcher);
	}
}
