/*
 * Receives broadcasts and passes each one, with its context and the LoginService class, to the
 * static n.a call.
 */
package net.ixvatro.sqmk.android.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * 受信時に必要であればLoginServiceを起動する
 */
public class LoginReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A NameNotFoundException thrown by n.a is caught and dropped, so onReceive returns
		// normally.
		try {
			com.google.android.vending.expansion.downloader.a.n.a(context, intent, LoginService.class);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
