package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

/**
 * The battle that request 20 (flow 9) loads before a boss quest: how it is loaded, the query it is
 * loaded with, the raw data kept for mode 6 and the player's name for the name check of flow 12.
 * Modes: 0 battle data from a file download, 1 the same from a size request, 2 the boss team from
 * the server, 3 a battle built from a request, 6 the downloaded data kept as it is.
 */
final class PartyRoster
{
    public static int battleMode;
    public static String battleQuery;
    public static byte[] battleData;
    public static String playerName;

    public static int getBattleMode()
    {
        return battleMode;
    }

    public static void loadBattleInfo(byte[] data)
    {
        BattleController.parseBattleData(data, 0);
    }

    /**
     * The boss team reply holds the three enemy records from byte 3, in the layout
     * BattleSetup.loadTeams reads.
     */
    public static void loadBossTeam(byte[] data)
    {
        ByteStream.setBuffer(data);
        ByteStream.skip(3);
        BattleSetup.loadTeams();
        ByteStream.release();
    }

    /**
     * A size reply has its file count at byte 3 and count + 1 offsets from byte 4, as the file
     * download has; the first file is the battle data.
     */
    public static void loadSizedData(byte[] data)
    {
        int start = ByteUtils.readInt(data, 4);
        int end = ByteUtils.readInt(data, 8);
        byte[] file = new byte[end - start];
        ByteUtils.copyArray(file, 0, data, start, end - start);
        loadBattleInfo(file);
    }
}
