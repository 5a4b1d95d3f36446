package com.valvirio.android_googleplay.field;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.CookieSyncManager;
import com.a.game.GameActivity;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import net.ixvatro.sqmk.android.lib.api.ApiRequest;
import net.ixvatro.sqmk.android.lib.core.DownloadTask;
import net.ixvatro.sqmk.android.lib.messages.UrlBuilder;

/**
 * Device, session and server settings for the launcher and the server requests. The server's
 * scheme, host and port and the library's app names come from assets/settings.properties.
 */
public final class DeviceInfo
{
	static Properties settings;
	/** Set by the boot screen once the library is set up; the launcher runs only after it. */
	private static boolean ready;
	/** The download key the status reply gave, kept by DownloadCallback under "reskey". */
	static byte[] resKey;
	/** Where downloaded data and saves are written, with a trailing separator. */
	static String dataDir;
	static AssetManager assets;

	private static Properties readSettings(Context context)
	{
		Properties properties = new Properties();
		try {
			InputStream in = context.getAssets().open("settings.properties");
			properties.load(in);
			in.close();
		} catch (Exception e) {
		}
		return properties;
	}

	public static void initGpLib(Activity activity)
	{
		settings = readSettings(activity);
		UrlBuilder.API_CC = UrlBuilder.API_CC_APPERR = settings.getProperty("scheme");
		try {
			ApiRequest.init(activity, settings.getProperty("host") + ":" + settings.getProperty("port"),
					settings.getProperty("appName"), settings.getProperty("channel"),
					settings.getProperty("tag"), settings.getProperty("uuid"));
		} catch (Exception e) {
			// Without the library the game still runs; its server calls then fail one by one.
		}
	}

	public static void markReady()
	{
		ready = true;
	}

	public static boolean initSession(Activity activity)
	{
		return ready;
	}

	/** The cookie store that the web dialog and the HTTP client share. */
	public static void initCacheClient()
	{
		CookieSyncManager.createInstance(GameActivity.getContext());
	}

	public static void loadResKey(Context context)
	{
		String hex = ((Activity)context).getPreferences(Context.MODE_PRIVATE).getString("reskey", null);
		resKey = hex == null ? null : DownloadTask.fromHex(hex);
	}

	public static void prepareEnvironment()
	{
		File dir = GameActivity.getContext().getFilesDir();
		dir.mkdirs();
		dataDir = dir.getPath() + "/";
	}

	public static void prepareResources()
	{
		assets = GameActivity.getContext().getAssets();
	}

	public static void prepareSettings()
	{
		settings = readSettings(GameActivity.getContext());
	}

	public static String getServerBase()
	{
		return settings.getProperty("scheme") + "://" + settings.getProperty("host") + ":"
				+ settings.getProperty("port") + "/";
	}
}
