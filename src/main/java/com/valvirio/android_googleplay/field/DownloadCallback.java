/*
 * Handles a download request by writing its outcome to static DialogManager fields, mainly
 * connectMode. On a successful reply, onComplete saves the payload as hex under "reskey". It then
 * either starts follow-up downloads or parses a version number. Those follow-up downloads are
 * given this same instance as their listener.
 */
package com.valvirio.android_googleplay.field;

import android.app.Activity;
import net.ixvatro.sqmk.android.lib.api.ApiRequest;
import net.ixvatro.sqmk.android.lib.api.NamedValue;
import net.ixvatro.sqmk.android.lib.core.DownloadListener;
import net.ixvatro.sqmk.android.lib.core.DownloadResponseHandler;
import net.ixvatro.sqmk.android.lib.core.DownloadTask;
import net.ixvatro.sqmk.android.lib.core.RequestHolder;
import net.ixvatro.sqmk.android.lib.utils.http.HttpRequester;

final class DownloadCallback implements DownloadListener {
	@Override
	public final void onComplete(RequestHolder requestHolder, final byte[] array,
			final Exception tr) {
		// A transport exception takes precedence over any result code and sets state 3.
		if (tr != null) {
			DialogManager.connectMode = 3;
			return;
		}
		// Result codes other than 0, 6 and 9 leave connectMode unchanged.
		switch (DownloadTask.getResultCode(requestHolder)) {
		case 0: {
			// State 1 is set before any follow-up download starts and stays until it is replaced
			// below or in onFinished.
			DialogManager.connectMode = 1;
			MtxLauncher
					.getCurrentActivity()
					.getPreferences(Activity.MODE_PRIVATE)
					.edit()
					.putString("reskey",
							DownloadTask.toHex(array))
					.apply();
			// With a target key, each matching entry starts a download into common.bin that
			// reports back to this listener. With no key, the message is parsed as a number instead.
			if (DialogManager.connectUrl != null) {
				DialogManager.pendingList = DownloadTask
						.getResultList(requestHolder);
				boolean requested = false;
				int i = 0;
				while (i < DialogManager.pendingList.size()) {
					final NamedValue namedValue = (NamedValue) DialogManager.pendingList
							.get(i);
					if (namedValue.key.equals(DialogManager.connectUrl)) {
						final DownloadTask resourceStore = ServerUtil
								.getResourceStore();
						final String value = namedValue.value;
						final String basePath = ActorRegistry.getBasePath();
						HttpRequester
								.get(value,
										ApiRequest
												.createBaseParams(),
										new DownloadResponseHandler(
												resourceStore, basePath + "common.bin", this,
												value));
						requested = true;
					}
					++i;
				}

				// No entry key matched connectUrl, so nothing was started and state 3 is set.
				if (!requested) {
					DialogManager.connectMode = 3;
					return;
				}
			} else {
				try {
					// The reply's message is the version number. An empty or non-numeric one sets
					// state 3. The parsed value is narrowed to short.
					DialogManager.shortBuffer[0] = (short) Integer
							.parseInt(DownloadTask
									.getResponse(requestHolder).message);
					DialogManager.connectMode = 2;
				} catch (Throwable t) {
					DialogManager.connectMode = 3;
				}
			}
			break;
		}
		case 6: {
			DialogManager.errorMessage = DownloadTask
					.getErrorMessage(requestHolder);
			DialogManager.connectMode = -1;
			break;
		}
		case 9: {
			DialogManager.connectMode = -2;
			break;
		}
		}
	}

	@Override
	public final void onFinished(final boolean b, final Exception ex) {
		if (ex != null) {
			DialogManager.connectMode = 3;
			return;
		}
		// A successful finish moves to 2 but does not override a 3 already set, so a failure from
		// one of several matching downloads is kept. An unsuccessful finish sets -4.
		if (b) {
			if (DialogManager.connectMode != 3) {
				DialogManager.connectMode = 2;
			}
		} else {
			DialogManager.connectMode = -4;
		}
	}

	@Override
	public final void onProgress(final int downloadProgress) {
		// The progress value goes into lastMode unchanged.
		DialogManager.lastMode = downloadProgress;
	}
}
