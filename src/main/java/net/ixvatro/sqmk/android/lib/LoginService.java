/*
 * Subclass of n that answers its overridden methods h, i, j and k from four static fields, and
 * answers l with LoginReceiver's class name.
 */
package net.ixvatro.sqmk.android.lib;

import com.google.android.vending.a.c;
import com.google.android.vending.a.w;

/**
 * 認証サービス
 */
public class LoginService extends com.google.android.vending.expansion.downloader.a.n {

	/**
	 * Static, so every instance shares these values; h, i, j and k return whatever is stored at
	 * call time, or null if nothing was ever assigned.
	 */
	public static String publicKey = null;
	public static byte[] salt = null;
	public static c obfuscator = null;
	public static w policy = null;

	@Override
	public final String h() {

		return publicKey;
	}

	@Override
	public final byte[] i() {

		return salt;
	}

	@Override
	public final c j() {

		return obfuscator;
	}

	@Override
	public final w k() {

		return policy;
	}

	/**
	 * Returns the fully qualified name of LoginReceiver, the receiver that passes this class to
	 * n.a.
	 */
	@Override
	public final String l() {

		return LoginReceiver.class.getName();
	}
}
