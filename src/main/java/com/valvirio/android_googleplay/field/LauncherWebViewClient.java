/*
 * A WebViewClient that only keeps a reference to its MtxLauncher and overrides nothing.
 */
package com.valvirio.android_googleplay.field;

import android.webkit.WebViewClient;

final class LauncherWebViewClient extends WebViewClient {

	final MtxLauncher launcher;

	LauncherWebViewClient(MtxLauncher p_instance) {
		launcher = p_instance;
	}
}
