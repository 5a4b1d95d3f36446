package com.valvirio.android_googleplay.field;

/**
 * Rank thresholds for the mission texts, and the ten rows of three values RandomEncounter copies
 * in from the save data. A threshold is the total of the points needed to reach a rank.
 */
final class RankTable
{
    public static int[][] slotTable = new int[10][3];

    /**
     * AlchemyRankExp.bin holds the experience from each rank to the next, so the total for a rank
     * sums every step below it.
     */
    public static int alchemyPointsToRank(int rank)
    {
        if (AlchemyController.rankExp == null)
        {
            AlchemyController.rankExp = loadTable("AlchemyRankExp.bin");
        }
        int total = 0;
        if (AlchemyController.rankExp == null)
        {
            return total;
        }
        for (int i = 0; i < rank && i < AlchemyController.rankExp.length; ++i)
        {
            total += AlchemyController.rankExp[i];
        }
        return total;
    }

    /**
     * BattleRankExp.bin holds the points of each rank itself, as the low arena sends them.
     */
    public static int battlePointsToRank(int rank)
    {
        if (BattleFlow.battleRankExp == null)
        {
            BattleFlow.battleRankExp = loadTable("BattleRankExp.bin");
        }
        if (BattleFlow.battleRankExp == null)
        {
            return 0;
        }
        return rank < BattleFlow.battleRankExp.length ? BattleFlow.battleRankExp[rank] : 0;
    }

    /**
     * The hunter rank has no table: the server sends the rank itself (PartyData.points, sent back
     * as hr=), so what is left to a rank is the difference.
     */
    public static int hunterPointsToRank(int rank)
    {
        return rank - PartyData.points;
    }

    // Both files hold a short count followed by that many ints.
    private static int[] loadTable(String name)
    {
        byte[] data = ActorRegistry.loadFile(name);
        // A missing file leaves the table unloaded, so its own screen still reports it.
        if (data == null)
        {
            return null;
        }
        ByteStream.setBuffer(data);
        int[] table = new int[ByteStream.readShort()];
        for (int i = 0; i < table.length; ++i)
        {
            table[i] = ByteStream.readInt();
        }
        ByteStream.release();
        return table;
    }
}
