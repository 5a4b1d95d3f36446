package com.valvirio.android_googleplay.field;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import app.game.Painter;
import com.a.game.GameActivity;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import net.ixvatro.sqmk.android.lib.core.DownloadTask;

/**
 * Static helpers between the engine and the game's server requests: the text codecs of the
 * protocol, the values every query starts with (uid, osver, modelid, binid, appver), the parts of
 * the request path, and the resource store. Names and paths come from assets/settings.properties
 * through DeviceInfo.
 */
public final class ServerUtil {

    /** Names and save texts travel as Shift_JIS; newer blocks and queries as UTF-8. */
    private static final Charset SJIS = Charset.forName("Shift_JIS");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The uid the login reply gave; kept in the launcher's preferences under "uid". */
    private static String deviceKey;

    /**
     * The login dialog (2) has closed. Its listeners read the name and password and hand neither
     * on, so nothing is kept from it; the engine has already cleared its pending flag.
     */
    public static void onDialogClosed() {
    }

    public static byte[] encodeSjis(String text) {
        return text.getBytes(SJIS);
    }

    public static String decodeSjis(byte[] data, int offset, int length) {
        return new String(data, offset, length, SJIS);
    }

    public static byte[] encodeUtf8(String text) {
        return text.getBytes(UTF8);
    }

    public static String decodeUtf8(byte[] data, int offset, int length) {
        return new String(data, offset, length, UTF8);
    }

    /** The uid of every query; "" until the login reply has given one. */
    public static String getDeviceKey() {
        if (deviceKey == null) {
            Activity activity = MtxLauncher.getCurrentActivity();
            deviceKey = activity == null ? ""
                    : activity.getPreferences(Context.MODE_PRIVATE).getString("uid", "");
        }
        return deviceKey;
    }

    public static void setDeviceKey(String key) {
        deviceKey = key;
        Activity activity = MtxLauncher.getCurrentActivity();
        if (activity != null) {
            activity.getPreferences(Context.MODE_PRIVATE).edit().putString("uid", key).apply();
        }
    }

    /** osver */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** modelid */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** binid: the build number of this binary (the manifest's versionCode). */
    public static String getSecondaryKey() {
        PackageInfo info = packageInfo();
        return info == null ? "0" : String.valueOf(info.versionCode);
    }

    /** appver: the manifest's versionName. */
    public static String getSessionId() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo() {
        Context context = GameActivity.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The name=value pairs that follow "&gp=1" in every query. The queries in the tree send none
     * beyond the five above, so it adds nothing.
     */
    public static String buildStatsQuery() {
        return "";
    }

    /** The Google account the login request names, or null when the device has none. */
    public static String getAccountId() {
        Account[] accounts = AccountManager.get(GameActivity.getContext()).getAccountsByType("com.google");
        return accounts.length == 0 ? null : accounts[0].name;
    }

    /** K in the request path base/sp/K/endpoint/sqmk/K/N: the platform channel. */
    public static String getAppKey() {
        return DeviceInfo.settings.getProperty("channel");
    }

    /** N in the request path, and the app id the platform's status request carries: the app's name. */
    public static String getAppName() {
        return DeviceInfo.settings.getProperty("appName");
    }


    /**
     * The store of downloaded resources: a platform download task keyed with the download key the
     * last status reply gave (DeviceInfo.resKey); without one the library's own key is used.
     */
    public static DownloadTask getResourceStore() {
        return new DownloadTask(DeviceInfo.resKey);
    }

    /**
     * A page of the game's server that the browser opens: the request path of sendRequest
     * (base/sp/K/page/sqmk/K/N) on the server base of the settings.
     */
    private static String pageUrl(String page) {
        return DeviceInfo.getServerBase() + "sp/" + getAppKey() + "/" + page + "/sqmk/" + getAppKey()
                + "/" + getAppName();
    }

    /** The contents page that openHelpPage and the end of scene 130's load open. */
    public static String getContentsUrl() {
        return pageUrl("contents");
    }

    /** The ranking page of one arena (ArenaBattle.arenaType). */
    public static String getRankingUrl(int arenaType) {
        return pageUrl("ranking") + "?type=" + arenaType;
    }

    /**
     * Draws what follows through a grey filter (the back of a turning page), until a call with
     * level 0 takes the filter off again. The callers pass 3 to switch it on; any level other than
     * 0 gives the same grey.
     */
    public static void applyGrayFilter(Painter g, int level) {
        if (level == 0) {
            g.renderState.colorFilter = null;
        } else {
            ColorMatrix grey = new ColorMatrix();
            grey.setSaturation(0);
            g.renderState.colorFilter = new ColorMatrixColorFilter(grey);
        }
    }

    /** Start of the text an error dialog hands to the browser; the dialogs add nothing to it. */
    public static String getEmptyPrefix() {
        return "";
    }

    /** Lower-case hex MD5 of the first length bytes. */
    public static String md5Hex(byte[] data, int length) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data, 0, length);
            String hex = "";
            for (byte b : md5.digest()) {
                hex += String.format("%02x", b & 255);
            }
            return hex;
        } catch (Exception e) {
            return "";
        }
    }
}
