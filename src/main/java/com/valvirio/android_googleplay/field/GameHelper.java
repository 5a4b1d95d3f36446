package com.valvirio.android_googleplay.field;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import app.game.ByteUtils;
import app.game.MathUtil;
import com.a.game.GameActivity;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * Static game helpers that dqmw.Util does not already hold. (The byte writers, number formats,
 * random numbers, day numbers, name check and image loaders the game calls are Util's.)
 */
public final class GameHelper {

    /**
     * Whether a swipe angle (degrees as atan2 gives them, -180..180, y pointing down) lies in the
     * sector that starts at from and turns clockwise to to; e.g. -135..45 or 45..225. The sector
     * may cross 180, so the angle is taken modulo 360 from its start.
     */
    public static boolean isAngleBetween(int angle, int from, int to) {
        return ((angle - from) % 360 + 360) % 360 < to - from;
    }

    /** The drink count (MonsterDrink), kept within 0 to 9999 as its callers check. */
    public static void addDrinks(int n) {
        PartyData.drinkCount = MathUtil.min(MathUtil.max(PartyData.drinkCount + n, 0), 9999);
        ActorRegistry.markDirty(35);
    }

    /** The day counter the field script reads. */
    public static void addDays(int n) {
        ActorRegistry.dayCount += n;
        ActorRegistry.markDirty(39);
    }

    /** The battle rank as the server's reply gives it. */
    public static void setBattleRank(int rank) {
        PartyData.battleRank = rank;
    }

    /** Whether the device had a network connection at the last updateConnection. */
    private static boolean connected;

    /** Reads the device's network state again; isConnected answers from it. */
    public static void updateConnection() {
        ConnectivityManager manager = (ConnectivityManager) GameActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        connected = network != null && network.isConnected();
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Before a visit the player's own save goes up whole: every block a visit shows of a save (the
     * anblock list of uservisit) is marked, so the request's block upload carries it.
     */
    public static void backupSave() {
        int[] blocks = {0, 2, 35, 5, 16, 6, 13, 65, 66, 67, 68, 69, 7, 17, 150, 151, 8, 18, 9, 34, 39};
        for (int i = 0; i < blocks.length; i++) {
            ActorRegistry.markDirty(blocks[i]);
        }
        for (int i = 210; i < 250; i++) {
            ActorRegistry.markDirty(i);
        }
    }

    /** Frees memory before the party's portraits are fetched and decoded. */
    public static void prepareSync() {
        ByteUtils.collectGarbage();
    }

    /** The portraits are fetched only while no save upload is under way. */
    public static boolean isSyncReady() {
        return !ActorRegistry.isSyncing();
    }

    /** One use of item 1 refills the visits; the held counts are saved in blocks 151 and 152. */
    public static void update() {
        BitUtil.addCount(1, -1);
        ActorRegistry.markDirty(151);
        ActorRegistry.markDirty(152);
    }

    /** Recalculates party monster index's stats and marks its save block. */
    public static void updateMember(int index) {
        EquipMenu.recalcStats(ActorRegistry.party[index].character);
        ServerUtil.setFlagFromIndexA(index);
    }

    /**
     * A flag of the flag record, named as an item id is: the group in the high byte, the index
     * in the low byte.
     */
    public static boolean checkFlag(int flag) {
        return StageData.isFlagSet(BitUtil.categoryOf(flag), BitUtil.getLow(flag));
    }

    /**
     * A new monster of template (kind, index), gained as Util.addNewUnit gains one (the party, or
     * storage when the party is full, marked for the save, its image asked for); the caller fills
     * in what the script gives through the record, whose monster is the kept one.
     */
    public static PendingRequest createRequest(int kind, int index) {
        PendingRequest request = new PendingRequest();
        request.source = Util.addNewUnit(kind, index).data;
        request.text = "";
        return request;
    }

    /**
     * The profile's level and experience in a character pack (ServerUtil.buildPack): two ints
     * after the reply header and the five look bytes.
     */
    public static int readLevel(byte[] pack) {
        return ByteUtils.readInt(pack, 8);
    }

    public static int readExperience(byte[] pack) {
        return ByteUtils.readInt(pack, 12);
    }

    /**
     * The date and time the login reply (result 210) names: they are kept as the limit the
     * wanted team's entry time is checked against, and the date's hash is what a later reply
     * (result 17) must match.
     */
    public static void storeServerValues(int date, int time) {
        ActorRegistry.limitHigh = date;
        ActorRegistry.limitLow = time;
        ActorRegistry.expectedHash = hash(date);
    }

    /** A 32-bit mix of value, the same for the same value. */
    public static int hash(int value) {
        value = (value ^ value >>> 16) * 0x45d9f3b;
        value = (value ^ value >>> 16) * 0x45d9f3b;
        return value ^ value >>> 16;
    }

    /**
     * The masking of a packet body is not rebuilt (it belongs to the server's side, which sends
     * its data plain here), so the bytes stay as they are.
     */
    public static void applyXor(byte[] data, int offset, int key) {
    }

    /** As applyXor: the reply's 8 bytes arrive plain and stay as they are. */
    public static void decodeBlock(byte[] data) {
    }

    /**
     * Checks a save block as ActorRegistry.getSlotData frames it: a type byte, the 4-byte body
     * size, the body, and the low 8 bits of the byte sum of all before it, length bytes in all.
     */
    public static boolean verifyBlock(byte[] data, int length) {
        if (length < 6 || ByteUtils.readInt(data, 1) != length - 6) {
            return false;
        }
        byte sum = 0;
        for (int i = 0; i < length - 1; i++) {
            sum += data[i];
        }
        return sum == data[length - 1];
    }

    /** The battle's file-backed actions need the downloaded data. */
    public static boolean isFileReady() {
        return ActorRegistry.isDataValid();
    }
}
