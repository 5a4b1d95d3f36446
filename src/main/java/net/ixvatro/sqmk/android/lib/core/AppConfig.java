/*
 * Holds the settings a host app passes in when starting the library: app key, name, channel, tag,
 * a uuid, the app's Context and its package version code. DeviceIdentity reads it once at init,
 * and DownloadTask derives its key bytes from uuid.
 */
package net.ixvatro.sqmk.android.lib.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import net.ixvatro.sqmk.android.lib.utils.NativeBridge;


public final class AppConfig {

    public String appName;
    public String channel;
    String appKey;
    public String tag;
    public String uuid;
    Context context;
    int versionCode;

    public AppConfig(Context context1, String appKey1, String appName1, String gameChannel1, String tagStr, String uuidStr) {
        context = context1;
        appKey = appKey1;
        appName = appName1;
        channel = gameChannel1;
        tag = tagStr;
        // Dashes are removed after the NativeBridge transform; DownloadTask later parses the first
        // 32 characters of this value as hex pairs, where a '-' would fail to parse.
        uuid = NativeBridge.transformString(uuidStr).replace("-", "");
        ApplicationInfo info = context.getApplicationInfo();
        try {
        // When the lookup throws NameNotFoundException, versionCode keeps its default 0, which
        // DeviceIdentity.getVersionCode then reports as "0".
        PackageInfo pinfo = context1.getPackageManager().getPackageInfo(info.packageName, 16);
        versionCode = pinfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException ex)  {
        }
    }
}
