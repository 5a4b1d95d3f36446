/*
 * Before each link navigation, calls MtxLauncher.pushHistory for its launcher, then returns false
 * so the WebView loads the URL itself.
 */
package com.valvirio.android_googleplay.field;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class UrlOverrideWebViewClient extends WebViewClient {

	final MtxLauncher launcher;

	UrlOverrideWebViewClient(MtxLauncher mtxlauncher) {
		launcher = mtxlauncher;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
		MtxLauncher.pushHistory(launcher);
		return false;
	}
}
