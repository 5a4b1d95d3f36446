package com.valvirio.android_googleplay.field;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import app.game.ByteUtils;
import app.game.HttpRequestTask;
import app.game.Painter;
import com.a.game.GameActivity;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import net.ixvatro.sqmk.android.lib.api.ApiRequest;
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

    // Save blocks. Each changed entry marks the block it is saved in (see the save parser's
    // section list in DialogManager), so the next upload sends that block.

    /** Ranch monster index: [5] holds monsters 0 to 14, [16] the ones from 15 on. */
    public static void setFlagFromIndexA(int index) {
        ActorRegistry.markDirty(index < 15 ? 5 : 16);
    }

    /**
     * Storage monster index, 15 to a block: [6] and [13], then [65] to [69], then [210] to
     * [223].
     */
    public static void setFlagFromIndexB(int index) {
        int block = index / 15;
        if (block == 0) {
            ActorRegistry.markDirty(6);
        } else if (block == 1) {
            ActorRegistry.markDirty(13);
        } else if (block < 7) {
            ActorRegistry.markDirty(63 + block);
        } else {
            ActorRegistry.markDirty(203 + block);
        }
    }

    /** Quest result slot: slots 0 to 11 are [21] to [32], slots 12 to 28 are [70] to [86]. */
    public static void setFlagFromIndexC(int slot) {
        ActorRegistry.markDirty(slot < 12 ? slot + 21 : slot + 58);
    }

    /** Label 10 is the one that shows the play options indicator. */
    public static boolean isCategoryTen(int label) {
        return label == 10;
    }

    /** The text a reply of status 7 carries after its header: UTF-8 to the end. */
    public static String readPayload(byte[] reply) {
        return reply.length > 3 ? decodeUtf8(reply, 3, reply.length - 3) : "";
    }

    /** The server's message in a reply of another error status: a length byte, then UTF-8. */
    public static String parseRmesMessage(byte[] reply) {
        if (reply.length < 4) {
            return "";
        }
        int length = Math.min(reply[3] & 255, reply.length - 4);
        return decodeUtf8(reply, 4, length);
    }

    // Requests that wait for their reply in the same call, on the game's thread: the pack and
    // file requests of getcharapack (file ids, sizes and ids of monster images, character packs).

    /** Pack replies kept by the query that fetched them, for loadPack. */
    private static final HashMap<String, byte[]> packs = new HashMap<String, byte[]>();

    /**
     * Posts body to endpoint as DialogManager.sendRequest does and waits up to 60 seconds for
     * the reply; null when none came.
     */
    private static byte[] post(String endpoint, String body) {
        HttpRequestTask task = new HttpRequestTask();
        task.setHeader("Content-Type", "application/x-www-form-urlencoded");
        task.setParams(ApiRequest.createBaseParams());
        task.startPost(DialogManager.getBasePath() + "/sp/" + getAppKey() + "/" + endpoint + "/sqmk/" + getAppKey()
                + "/" + getAppName(), encodeUtf8(body));
        long end = System.currentTimeMillis() + 60000;
        while (task.getState() < 2 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        byte[] reply = task.getResponse();
        task.cleanup();
        return reply != null && reply.length >= 3 ? reply : null;
    }

    /**
     * A size request (&size=, &id1= kinds, &id2= indexes): the reply holds the count at 3 and the
     * images behind their offsets. No reply reads as a refused one with no images.
     */
    public static byte[] buildSizeRequest(String query) {
        byte[] reply = post("getcharapack", query);
        return reply != null && reply.length >= 4 ? reply : new byte[] {0, 0, 1, 0};
    }

    /** A file request (&fid=): the files behind their offsets, or null. keep keeps it for loadPack. */
    public static byte[] buildFidRequest(String query, boolean keep) {
        byte[] reply = post("getcharapack", query);
        if (reply != null && keep) {
            packs.put(query, reply);
        }
        return reply;
    }

    /** The images of monster (kind, index) at size 1 (portrait) or 2 (icon), or null. */
    public static byte[] loadMonsterImage(int size, int kind, int index) {
        String query = "uid=" + getDeviceKey() + "&osver=" + getOsVersion() + "&modelid=" + getDeviceModel() + "&binid="
                + getSecondaryKey() + "&appver=" + getSessionId() + "&gp=1" + buildStatsQuery() + "&size=" + size
                + "&id1=" + kind + "&id2=" + index;
        byte[] reply = buildSizeRequest(query);
        if (reply[2] != 0 || (reply[3] & 255) < 1 || reply.length < 12) {
            return null;
        }
        int start = ByteUtils.readInt(reply, 4);
        int end = ByteUtils.readInt(reply, 8);
        if (start < 0 || end < start || end > reply.length) {
            return null;
        }
        byte[] image = new byte[end - start];
        System.arraycopy(reply, start, image, 0, image.length);
        return image;
    }

    /**
     * The first request of a character pack asks without the file part of the query (&fid=);
     * its reply gives the five look bytes the pack is then built with.
     */
    public static String filterQueryParams(String query) {
        int start = query.indexOf("&fid=");
        if (start < 0) {
            return query;
        }
        int end = query.indexOf('&', start + 1);
        return end < 0 ? query.substring(0, start) : query.substring(0, start) + query.substring(end);
    }

    /** The whole query with the look bytes data[offset..offset+length) as &code=a,b,... */
    private static String withCode(String query, byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return query;
        }
        String code = "&code=";
        for (int i = 0; i < length; i++) {
            code += (i == 0 ? "" : ",") + (data[offset + i] & 255);
        }
        return query + code;
    }

    /**
     * Fetches the character pack of query with the given look bytes (none when data is null)
     * and keeps it for loadPack: the reply header, the five look bytes, then the level and
     * experience ints. null when no reply came.
     */
    public static byte[] buildPack(String query, byte[] data, int offset, int length) {
        byte[] reply = post("getcharapack", withCode(query, data, offset, length));
        if (reply != null) {
            packs.put(query, reply);
        }
        return reply;
    }

    /** The pack buildPack or a kept file request fetched for query; fetch asks for it when none is kept. */
    public static byte[] loadPack(String query, boolean fetch) {
        byte[] pack = packs.get(query);
        if (pack == null && fetch) {
            pack = buildFidRequest(query, true);
        }
        return pack;
    }

    /**
     * The opponent's battle data for query and its look bytes, as parseBattleData reads it (the
     * reply after its header). Without a usable reply: an opponent with no monsters.
     */
    public static byte[] buildBattleRequest(String query, byte[] data, int offset, int length) {
        byte[] reply = post("getcharapack", withCode(query, data, offset, length));
        if (reply == null || reply[2] != 0 || reply.length - 3 < 56) {
            return new byte[56];
        }
        byte[] body = new byte[reply.length - 3];
        System.arraycopy(reply, 3, body, 0, body.length);
        return body;
    }

    // Party strength.

    /**
     * The level of party row's members (PartyData.typeTable[row], 255 = empty), leaving out
     * place skip (-1: none): the average of their six stats (the base ones when equipment is
     * banned, as the arena upload sends them), as a battle rank.
     */
    public static int calcPower(int row, int skip, boolean base) {
        int total = 0;
        int count = 0;
        for (int i = 0; i < 3; i++) {
            int member = PartyData.typeTable[row][i];
            if (i == skip || member == 255 || ActorRegistry.party[member] == null) {
                continue;
            }
            Character c = ActorRegistry.party[member].character;
            if (base) {
                total += c.baseHp + c.baseMagic + c.baseAttack + c.baseDefense + c.baseSpeed + c.baseMind;
            } else {
                total += c.maxHp + c.maxMp + c.attack + c.guard + c.agility + c.intelligence;
            }
            count++;
        }
        return count == 0 ? 0 : expToLevel(total / count / 6);
    }

    /** The level of the main party (row 0), as calcPower gives it. */
    public static int getAverageLevel(int skip) {
        return calcPower(0, skip, false);
    }

    /** The battle rank a value reaches in BattleRankExp.bin: the count of thresholds at or below it. */
    public static int expToLevel(int value) {
        if (BattleFlow.battleRankExp == null) {
            byte[] data = ActorRegistry.loadFile("BattleRankExp.bin");
            if (data == null) {
                return 0;
            }
            BattleFlow.battleRankExp = new int[ByteUtils.readShort(data, 0)];
            for (int i = 0; i < BattleFlow.battleRankExp.length; i++) {
                BattleFlow.battleRankExp[i] = ByteUtils.readInt(data, 2 + i * 4);
            }
        }
        int level = 0;
        while (level < BattleFlow.battleRankExp.length && BattleFlow.battleRankExp[level] <= value) {
            level++;
        }
        return level;
    }

    /**
     * Equipment limits by battle rank (BattleFlow.rankTable): column 0 the slot count, 1 the
     * items of one category, 2 those of one type.
     */
    public static int lookupTable(int rank, int column) {
        int[][] table = BattleFlow.rankTable;
        return table[Math.min(Math.max(rank, 0), table.length - 1)][column];
    }

    /**
     * How many items of category a monster of kind may wear at rank: of one type (type >= 0) or
     * of the category (type -1), raised by the farm's bonus for the kind and category.
     */
    public static int lookupTable(int kind, int rank, int category, int type) {
        return lookupTable(rank, type < 0 ? 1 : 2) + MapData.getLayerE(kind, category);
    }

    /**
     * A paid draw at the monster shop: the tickets left are kept in the purchase record and the
     * item counts are marked for the upload that follows.
     */
    public static void recordPurchase(int count) {
        ActorRegistry.saveRecord.setCount(count);
        ActorRegistry.markDirty(151);
        ActorRegistry.markDirty(152);
    }

    /** The effect file of skill id: upgraded skills play their root skill's effect. */
    public static int remapId(int id) {
        return ItemData.get(id).getRoot().getIndex();
    }

    /**
     * A label that steps back: 3 and 35 show only on the left button, the cancel key (bit 21).
     * Its button takes the Back key (Hud.setHighlight, Widget's key 4); any other label leaves
     * Back to the quit dialog.
     */
    public static boolean isSpecialCategory(int label) {
        return label == 3 || label == 35;
    }
}
