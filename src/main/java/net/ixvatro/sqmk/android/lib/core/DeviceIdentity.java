/*
 * Builds identifiers for the device and install, once per process. init creates the single
 * instance from an AppConfig, and the constructor sets the HTTP user agents and URL authority,
 * clears stored cookies when the saved library version differs, hashes the Android ID, and loads
 * or creates a persistent random UUID. Other classes read the prefixed keys androidKey, uuidKey
 * and cookieKey through getInstance.
 */
package net.ixvatro.sqmk.android.lib.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

import net.ixvatro.sqmk.android.lib.messages.UrlBuilder;
import net.ixvatro.sqmk.android.lib.utils.DigestUtils;
import net.ixvatro.sqmk.android.lib.utils.SessionState;
import net.ixvatro.sqmk.android.lib.utils.http.HttpRequester;


public final class DeviceIdentity {
    private static DeviceIdentity instance = null;
     public AppConfig config;
     public Context context;
     String encodedAndroidId;
     public String androidKey;
     public String cookieKey;
     private String packageName;
     private String androidId;
     public String uuidKey;
    /**
     * Nothing in the library sets it. While null, DownloadTask's default data is 32 '0' characters
     * and its XOR key comes from the config uuid.
     */
    public String sdkKey;
    private boolean started;
    private boolean stopped;
    private String rawUuid;
    private boolean initialized;

    private DeviceIdentity(AppConfig appConfig) {
        initialized = false;
        SessionState.setUserAgent("net.ixvatro.lib");
        config = appConfig;
        // The format fills fv%02d with 1, giving "fv01", followed by app name, channel, device
        // model, Android release, library version and locale.
        HttpRequester.setUserAgent(String.format("SQSM-APP fv%02d (%s/%s/%s; %s; %s; %s; %s)", 1, "sqmk", config.appName, config.channel, Build.MODEL, Build.VERSION.RELEASE, "EX.1.0.5", Locale.getDefault().toString()));
        context = config.context;
        UrlBuilder.setAuthority(config.appKey);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean versionMatched = false;
        if(prefs != null) {
            String version = prefs.getString("__ixvatro_lib_version", null);
            versionMatched = "EX.1.0.5".equals(version);
        }
        // A first run, or a run after the library version changed, finds no matching stored
        // version, so cookies from earlier runs are cleared before the new version is written.
        if(!versionMatched) {
            HttpRequester.clearCookies(context);
        }
        prefs.edit().putString("__ixvatro_lib_version", "EX.1.0.5").commit();
        packageName = context.getApplicationInfo().packageName;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        }
        catch(Exception ex) {
            androidId = null;
        }

        encodedAndroidId = encryptValue(androidId);
        androidKey = encodedAndroidId;
        if(androidKey == null) {
            androidKey = "";
        }
        // The UUID is created once per install and kept in the default shared preferences, so it
        // survives restarts until app data is cleared.
        uuidKey = prefs.getString("__ixvatro_lib_uuid", null);
        if(uuidKey == null) {
            uuidKey = UUID.randomUUID().toString();
            if(prefs != null) {
                prefs.edit().putString("__ixvatro_lib_uuid", uuidKey).commit();
            }
        }
        rawUuid = uuidKey;
        // Each key gets its own prefix: for a stored UUID u, uuidKey becomes "xu"+u and cookieKey
        // "xc"+u, while androidKey is "xa" plus the hash, or just "xa" when hashing gave an empty
        // result.
        androidKey = (new StringBuilder("xa")).append(androidKey).toString();
        uuidKey = (new StringBuilder("xu")).append(uuidKey).toString();
        cookieKey = (new StringBuilder("xc")).append(rawUuid).toString();
        started = false;
        stopped = false;

        initialized = true;
    }

    /**
     * Joins the value with a UrlBuilder constant and returns the MD5 hex of the result; any
     * exception yields an empty string instead.
     */
    private static String encryptValue(String s){
        String result = "";
        try {
            s = UrlBuilder.joinPath(s, UrlBuilder.encodedValue04);
            result = DigestUtils.md5Hex(s);
        } catch (Exception ex) {

        }
        return result;
    }


    /**
     * Returns null until init has been called.
     */
    public static DeviceIdentity getInstance() {
        if(instance == null) {
           return null;
        }
        return instance;
    }

    /**
     * Only the first call's config is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static DeviceIdentity init(AppConfig appConfig) {
        if(instance == null) {
            instance = new DeviceIdentity(appConfig);
        }
        return instance;
    }

    public final String getVersionCode() {
        return String.valueOf(config.versionCode);
    }
}
