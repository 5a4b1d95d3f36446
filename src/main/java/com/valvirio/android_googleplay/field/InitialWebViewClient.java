package com.valvirio.android_googleplay.field;

import android.webkit.WebViewClient;

/**
 * The first client the web dialog sets; like LauncherWebViewClient it holds its MtxLauncher and
 * leaves the WebViewClient defaults in place until the later clients replace it.
 */
final class InitialWebViewClient extends WebViewClient {

	final MtxLauncher launcher;

	InitialWebViewClient(MtxLauncher p_instance) {
		launcher = p_instance;
	}
}
