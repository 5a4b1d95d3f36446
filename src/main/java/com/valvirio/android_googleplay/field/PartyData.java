/*
 * Holds the player's party, profile and trait state in static fields shared across the game, along
 * with the routines that work on them. computeTypeScores sums four look tables into six trait
 * scores and picks one single-trait type plus up to three two-trait types into chosenTypes.
 * updatePoints adds a slot's table and data gains to the six trait totals, unlocks and upgrades
 * the seven item flags, and may call applyItemBonus, which fills itemCounts; commitResults later
 * moves those counts into the bag. advanceWait, advanceSlot and clearWait drive the waitTime
 * meter, and resetState with clearArrays returns the profile and scoring fields to their start
 * values.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.ShopState;
import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.MathUtil;

public final class PartyData {
    /**
     * Set by applyItemBonus and cleared only by clearArrays; while it is set, each updatePoints
     * ends by zeroing the trait totals, the bonuses and itemFlags.
     */
    public static boolean finished;
    /**
     * Day number of the last advanceSlot decay; clearWait sets it to 0, so the next gap is counted
     * from day 0.
     */
    public static int lastSlot;
    public static int maxSlots;
    public static int phaseCount;
    public static int selectIndex;
    /**
     * Becomes 1 when advanceWait triggers; while it is set, advanceSlot stops lowering waitTime.
     */
    public static int turnDone;
    public static int upperBound;
    /**
     * Meter from 0 to 100: advanceWait adds 20 and advanceSlot takes off 7 per missed day.
     */
    public static int waitTime;
    public static int spare;
    public static int traitCount;
    public static int faceIndex;
    public static int hairIndex;
    public static int bodyIndex;
    public static int bodyColorIndex;
    public static int queuedCount;
    public static int selectedKind;
    public static int pendingSlot;
    public static int adjustment;
    public static int accumulator;
    /**
     * Sum of the pointTotals of the two traits that HeartType2.bin lists for the slot's type;
     * updatePoints sets it.
     */
    public static int totalWeight;
    public static int stepLimit;
    public static int profileSize;
    public static int profileSlot;
    public static int profileTone;
    public static int profileStyle;
    public static int profileRecord;
    public static int profileCycle;
    public static int profileBonus;
    public static int profilePhase;
    public static int lastIndex;
    public static int profileTier;
    public static int profileMark;
    public static int profileStep;
    public static int profileCount;
    public static int profileScore;
    public static int profileLevel;
    public static int profileRank;
    public static int profileStage;
    public static int profileMode;
    public static int[] statusFlags;
    public static int[] faceRank;
    public static int[] hairRank;
    /**
     * Six trait totals, indexed by trait number minus one; updatePoints adds to them, and their
     * sum, capped at 480, decides item unlocks and upgrades.
     */
    public static short[] pointTotals;
    /**
     * Receives the same gains as pointTotals, but each upgrade takes 60 from the winning trait, so
     * later rankings favour traits that have not won yet.
     */
    public static short[] pointBonuses;
    public static int[][] typeTable;
    public static int[][] colorTable;
    /**
     * Seven item slots: 0 is locked, 1 is unlocked, and 2 or more is an item index plus 2 (2 to 7
     * from upgrades, 8 or 9 in slot 6 from applyItemBonus).
     */
    public static byte[] itemFlags;
    public static String labelText;
    public static String nameKey;
    /**
     * Six trait scores that computeTypeScores sums from the face, hair, body and body colour
     * tables.
     */
    public static int[] typeScores;
    /**
     * Index 0 holds the single-trait category and indexes 1 to 3 hold the two-trait picks;
     * updatePoints reads one entry by slot.
     */
    public static byte[] chosenTypes;
    /**
     * Shown copy of itemFlags, updated with it; updatePoints first saves it into itemFlagsAux, and
     * commitResults sets both back to itemFlags.
     */
    public static byte[] itemFlagsCopy;
    public static byte[] itemFlagsAux;
    /**
     * Per item index 0 to 7: items that applyItemBonus found with getState(1) equal to 0;
     * commitResults adds these to the bag.
     */
    public static byte[] itemCounts;
    /**
     * The same count for items whose getState(1) is non-zero; commitResults drops these.
     */
    public static byte[] itemCountsAux;
    /**
     * The static block leaves this null, so it must be allocated with at least
     * ActorRegistry.entryCount entries before resetState runs.
     */
    public static int[] slotCounts;
    /**
     * Per slot 0 to 4, a value table and its usable length; getSlotValue indexes the table by
     * getFlag.
     */
    public static int[] slotLengths;
    public static int[][] slotValues;
    public static byte[][] typeBytes;
    public static byte[][] colorBytes;
    public static String[] labels;
    public static int[] slotTypes;
    public static int[] slotLevels;
    public static int[] slotStates;
    public static int[] slotCosts;
    public static int[] slotOrder;
    public static int[] slotFlags;
    // Player totals; Util's add* methods keep each within its limit.
    public static int gold;
    public static int medals;
    public static int points;
    public static int shownPoints;
    public static int rewards;
    public static int turns;
    public static int steps;
    public static int level;
    public static int experience;
    public static int rankPoints;
    // The battle rank and its points, one value each: the player status (save block 35, and the
    // licence bonus's reply) holds them as its rank short and points int (as it holds the alchemy
    // rank and its points), setbattlerank sends the rank, and the arenas, the equip slots and the
    // quests' tables read them.
    public static int battleRank;
    public static int battlePoint;
    public static int displayedRank;
    public static int rankLimit;
    public static int maxLevel;
    public static int drinkCount;
    public static int playTime;
    public static int totalExp;
    public static int battleWins;
    public static int scoutCount;
    public static int fusionCount;
    public static int stage;
    /**
     * Plays left: refilled by Util.recoverStamina up to getSlotValue(1), one per interval minutes
     * counted from recoverStart. extraTickets is the second pool, used once stamina runs short.
     */
    public static int stamina;
    public static int extraTickets;
    public static int recoverStart;
    public static int lastRecover;
    public static int lastDate;
    public static int dailyCount;
    public static int lastPeriod;
    public static int tradeStatus;
    public static int equipUnlocked;
    public static int savedEquipFlag;
    public static int retryIndex;
    public static int wantedIndex;
    public static int visitTotal;
    public static int pendingVisitFlag;
    public static int paramBonus;
    public static int sex;
    public static int eventStage;
    public static int townLevel;
    public static int towerState;
    public static int reputation;
    public static int caravanCount;
    public static int[] kinds;
    public static int[] grades;
    public static int[] colors;
    public static int[] faces;
    public static int[] outfits;
    // The field state block (map, position, music, battle background...)
    public static int slotN;
    public static int slotP;
    public static int slotQ;
    public static int slotY;
    public static int slotZ;
    // Save header bytes 40 and 41 (the last two looks bytes)
    public static byte value40;
    public static byte value41;
    // Per label slot: the appearance bytes (sex, hair type and palette, clothes type and palette)
    public static int[] slotX2;
    public static int[] slotY2;
    public static int[] slotZ2;
    public static int[] slotAA;
    public static int[] slotAB;
    public static int[][] values;
    // Party member indexes, 255 = empty
    public static int[] party;
    public static short[] unitSlots;
    public static String packId;
    public static String partyId;

    /**
     * Looks up slotValues[slot] at the index getFlag(slot) returns. An out-of-range slot, a
     * missing table, or a flag outside 0 to slotLengths[slot] - 1 gives 0: with slotLengths[1] =
     * 3, flag 2 reads slotValues[1][2] and flag 3 gives 0.
     */
    public static int getSlotValue(int slot) {
        int value = 0;
        if (slot >= 0 && slot < 5 && PartyData.slotValues[slot] != null) {
            int flag = PartyData.getFlag(slot);
            if (flag >= 0 && flag < PartyData.slotLengths[slot]) {
                value = PartyData.slotValues[slot][flag];
            }
        }
        return value;
    }

    /**
     * Returns the profile and look fields to their start values, fills the type and rank entries
     * with 255 and the colour entries with 4, then lets clearArrays empty the scoring state.
     */
    public static void resetState() {
        int j;
        int i;
        PartyData.labelText = "";
        PartyData.nameKey = "";
        PartyData.profileMode = 0;
        PartyData.profileStage = 0;
        PartyData.profileScore = 0;
        PartyData.profileCount = 0;
        PartyData.profileStep = 0;
        PartyData.profileMark = 0;
        PartyData.profileSlot = 0;
        PartyData.profilePhase = 0;
        PartyData.profileTier = 0;
        PartyData.profileBonus = 0;
        PartyData.profileCycle = 0;
        PartyData.profileRecord = 0;
        PartyData.faceIndex = 0;
        PartyData.hairIndex = 0;
        PartyData.bodyIndex = 0;
        PartyData.bodyColorIndex = 0;
        PartyData.profileStyle = 0;
        PartyData.profileTone = 0;
        PartyData.profileSize = 0;
        for (i = 0; i < 5; ++i) {
            PartyData.statusFlags[i] = 0;
        }
        for (i = 0; i < ActorRegistry.entryCount; ++i) {
            PartyData.slotCounts[i] = 0;
        }
        for (i = 0; i < 4; ++i) {
            for (j = 0; j < 3; ++j) {
                PartyData.typeTable[i][j] = 255;
                PartyData.colorTable[i][j] = 4;
            }
        }
        for (i = 0; i < 3; ++i) {
            PartyData.faceRank[i] = 255;
            PartyData.hairRank[i] = 255;
        }
        PartyData.turnDone = 0;
        PartyData.waitTime = 0;
        PartyData.phaseCount = 0;
        PartyData.maxSlots = 3;
        PartyData.selectIndex = 0;
        PartyData.lastIndex = -1;
        PartyData.clearArrays();
    }

    /**
     * Adds one round's gains to the six traits, each being the WaterPoint.bin byte for this slot's
     * chosen type plus a short read from data at 7 + 2i. The capped sum then unlocks item slots
     * and upgrades unlocked slots to the best-ranked trait; at 320 or more it may end the round
     * through applyItemBonus.
     */
    public static void updatePoints(int slot, byte[] data) {
        int[][] ranking = new int[6][2];
        int type = PartyData.chosenTypes[slot];
        // copyArray takes the destination first (as in applyItemBonus's sort copy), so the shown
        // flags are saved into itemFlagsAux before this call changes them.
        ByteUtils.copyArray(PartyData.itemFlagsAux, 0, PartyData.itemFlagsCopy, 0, 7);
        byte[] waterPoints = ActorRegistry.loadBinary("WaterPoint.bin");
        int sum = 0;
        for (int i = 0; i < 6; ++i) {
            int gain = waterPoints[type * 6 + i] + ByteUtils.readShort(data, 7 + i * 2);
            // Both sums are narrowed to short, so a value past 32767 wraps.
            PartyData.pointTotals[i] = (short)(PartyData.pointTotals[i] + (short)gain);
            PartyData.pointBonuses[i] = (short)(PartyData.pointBonuses[i] + (short)gain);
            ranking[i][0] = i;
            ranking[i][1] = PartyData.pointBonuses[i];
            sum += PartyData.pointTotals[i];
        }
        // Example: totals adding to 300 unlock six slots, run one upgrade ((300 - 240) / 40 = 1)
        // and no extra upgrade ((300 - 320) / 40 is 0 in integer division).
        int capped = MathUtil.min(sum, 480);
        // Every 40 points unlocks one more item slot
        int unlocked = capped / 40;
        if (unlocked > 6) {
            unlocked = 6;
        }
        for (int i = 0; i < unlocked; ++i) {
            if (PartyData.itemFlags[i] != 0) continue;
            PartyData.itemFlags[i] = 1;
            PartyData.itemFlagsCopy[i] = 1;
        }
        // Below 240 the quotient is zero or negative, so the loop is skipped; at most slots 0 and
        // 1 are upgraded, and only while they are still at 1.
        int upgrades = (capped - 240) / 40;
        if (upgrades > 2) {
            upgrades = 2;
        }
        for (int i = 0; i < upgrades; ++i) {
            if (PartyData.itemFlags[i] != 1) continue;
            // The pairs are sorted again on each pass, so the 60-point cut from the previous
            // upgrade can change which trait leads.
            PartyData.sortPairs(ranking);
            // Trait index 0 to 5 becomes flag 2 to 7, the item index plus 2 that applyItemBonus
            // reads later.
            PartyData.itemFlagsCopy[i] = PartyData.itemFlags[i] = (byte)(ranking[0][0] + 2);
            PartyData.pointBonuses[ranking[0][0]] = (short)MathUtil.max(PartyData.pointBonuses[ranking[0][0]] - 60, 0);
            ranking[0][1] = MathUtil.max(ranking[0][1] - 60, 0);
        }
        // At the 480 cap this is 4, covering slots 2 to 5; each upgraded slot ends the round early
        // when Util.random(100) returns under 30.
        int extraUpgrades = (capped - 320) / 40;
        for (int i = 0; i < extraUpgrades; ++i) {
            if (PartyData.itemFlags[i + 2] != 1) continue;
            PartyData.sortPairs(ranking);
            byte value = (byte)(ranking[0][0] + 2);
            PartyData.itemFlags[i + 2] = value;
            PartyData.itemFlagsCopy[i + 2] = value;
            PartyData.pointBonuses[ranking[0][0]] = (short)MathUtil.max(PartyData.pointBonuses[ranking[0][0]] - 60, 0);
            ranking[0][1] = MathUtil.max(ranking[0][1] - 60, 0);
            if (Util.random(100) >= 30) continue;
            PartyData.applyItemBonus();
            break;
        }
        // Reaching the cap finishes the round unless an early bonus already did.
        if (capped >= 480 && !PartyData.finished) {
            PartyData.applyItemBonus();
        }
        byte[] heartTypes = ActorRegistry.loadBinary("HeartType2.bin");
        // HeartType2.bin gives two 1-based trait numbers per type, hence the minus one.
        int firstTrait = heartTypes[type * 2] - 1;
        int secondTrait = heartTypes[type * 2 + 1] - 1;
        PartyData.totalWeight = PartyData.pointTotals[firstTrait];
        PartyData.totalWeight += PartyData.pointTotals[secondTrait];
        // After a finished round the next one starts from zero totals and locked slots, while
        // itemFlagsCopy and the counts stay for commitResults.
        if (PartyData.finished) {
            for (int i = 0; i < 6; ++i) {
                PartyData.pointTotals[i] = 0;
                PartyData.pointBonuses[i] = 0;
            }
            for (int i = 0; i < 7; ++i) {
                PartyData.itemFlags[i] = 0;
            }
        }
        ActorRegistry.markDirty(39);
    }

    // Sorts (index, score) pairs by score, descending, then shuffles the entries tied for first place
    private static void sortPairs(int[][] pairs) {
        int i;
        int j;
        int swapIndex;
        for (i = 0; i < 5; ++i) {
            for (j = 5; j > i; --j) {
                if (pairs[j - 1][1] >= pairs[j][1]) continue;
                swapIndex = pairs[j][0];
                int swapScore = pairs[j][1];
                pairs[j][0] = pairs[j - 1][0];
                pairs[j][1] = pairs[j - 1][1];
                pairs[j - 1][0] = swapIndex;
                pairs[j - 1][1] = swapScore;
            }
        }
        // Counts the entries tied with the top score: scores 50, 50, 50, 20 give j = 2, and the
        // ten random swaps then mix only positions 0 to 2.
        i = pairs[0][1];
        j = 0;
        for (int k = 1; k < 6 && i == pairs[k][1]; ++k) {
            ++j;
        }
        if (j > 0) {
            for (int k = 0; k < 10; ++k) {
                int first = Util.random(j + 1);
                swapIndex = Util.random(j + 1);
                int index = pairs[first][0];
                int score = pairs[first][1];
                pairs[first][0] = pairs[swapIndex][0];
                pairs[first][1] = pairs[swapIndex][1];
                pairs[swapIndex][0] = index;
                pairs[swapIndex][1] = score;
            }
        }
    }

    /**
     * Reads the slot's flag from statusFlags when ActorRegistry.useLocalFlags is set, otherwise
     * from ShopState.trophyItemCnt; slots outside 0 to 4 give 0.
     */
    public static int getFlag(int slot) {
        int flag = 0;
        if (slot >= 0 && slot < 5) {
            flag = ActorRegistry.useLocalFlags ? PartyData.statusFlags[slot] : ShopState.trophyItemCnt[slot];
        }
        return flag;
    }

    /**
     * Raises waitTime by 20, up to 100; on a trigger it sets turnDone and calls
     * BattleSetup.resetSelection.
     */
    public static void advanceWait() {
        PartyData.waitTime = MathUtil.min(PartyData.waitTime + 20, 100);
        // From 80 on the chance to trigger rises with the wait value; at 100 it always triggers
        if (PartyData.waitTime >= 80) {
            if (PartyData.waitTime >= 100) {
                PartyData.turnDone = 1;
                BattleSetup.resetSelection();
            } else if ((PartyData.waitTime - 80) * 2 + 12 >= Util.random(100)) {
                PartyData.turnDone = 1;
                BattleSetup.resetSelection();
            }
        }
        ActorRegistry.markDirty(39);
    }

    public static void clearWait() {
        PartyData.waitTime = 0;
        PartyData.lastSlot = 0;
        ActorRegistry.markDirty(39);
    }

    /**
     * Lowers waitTime once per new day, but only when the day is at least two after
     * ActorRegistry.startPeriod and turnDone is 0. A gap of one day costs 7 and a gap of g days
     * costs (g - 1) * 7, so gaps of 1 and 2 both cost 7 and a gap of 4 costs 21.
     */
    public static void advanceSlot(int time) {
        int period = Util.toDays(time);
        if (period - ActorRegistry.startPeriod > 1 && PartyData.lastSlot != period && PartyData.turnDone == 0) {
            int decrease = period - PartyData.lastSlot == 1 ? 7 : (period - PartyData.lastSlot - 1) * 7;
            PartyData.waitTime = MathUtil.max(PartyData.waitTime - decrease, 0);
            PartyData.lastSlot = period;
            ActorRegistry.markDirty(39);
        }
    }

    /**
     * Each look table holds six signed bytes per index, which are added into typeScores. The best
     * single-trait record goes to chosenTypes[0]. Three rounds then each pick a two-trait record
     * into chosenTypes[1..3] and drop every record that shares a trait with it, so the picks never
     * share a trait.
     */
    public static void computeTypeScores() {
        for (int i = 0; i < 6; ++i) {
            PartyData.typeScores[i] = 0;
        }
        byte[] table = ActorRegistry.loadBinary("FaceType.bin");
        for (int i = 0; i < 6; ++i) {
            PartyData.typeScores[i] += table[PartyData.faceIndex * 6 + i];
        }
        table = ActorRegistry.loadBinary("HairType.bin");
        for (int i = 0; i < 6; ++i) {
            PartyData.typeScores[i] += table[PartyData.hairIndex * 6 + i];
        }
        table = ActorRegistry.loadBinary("BodyType.bin");
        for (int i = 0; i < 6; ++i) {
            PartyData.typeScores[i] += table[PartyData.bodyIndex * 6 + i];
        }
        table = ActorRegistry.loadBinary("BodyColType.bin");
        for (int i = 0; i < 6; ++i) {
            PartyData.typeScores[i] += table[PartyData.bodyColorIndex * 6 + i];
        }
        // Three-byte records: 6 single-trait types (third byte unused), then 15 two-trait types
        byte[] heartTypes = ActorRegistry.loadBinary("HeartType.bin");
        DataRecord[] singles = new DataRecord[6];
        int offset = 0;
        for (int i = 0; i < 6; ++i) {
            singles[i] = new DataRecord();
            singles[i].category = ByteUtils.readByte(heartTypes, offset);
            singles[i].subtype = ByteUtils.readUnsignedByte(heartTypes, offset + 1);
            // subtype is a 1-based trait number, and id holds that trait's score for sorting.
            singles[i].id = PartyData.typeScores[singles[i].subtype - 1];
            offset += 3;
        }
        for (int i = 0; i < 5; ++i) {
            for (int j = 5; j > i; --j) {
                if (singles[j - 1].id >= singles[j].id) continue;
                DataRecord swap = singles[j];
                singles[j] = singles[j - 1];
                singles[j - 1] = swap;
            }
        }
        int topScore = singles[0].id;
        int ties = 0;
        for (int i = 1; i < 6 && topScore == singles[i].id; ++i) {
            ++ties;
        }
        if (ties == 0) {
            PartyData.chosenTypes[0] = singles[0].category;
        } else {
            // When several records tie at the top, the position comes from Util.randomRange(0,
            // ties).
            int pick = Util.randomRange(0, ties);
            PartyData.chosenTypes[0] = singles[pick].category;
        }
        for (int i = 0; i < 6; ++i) {
            singles[i] = null;
        }
        DataRecord[] pairs = new DataRecord[15];
        for (int i = 0; i < 15; ++i) {
            pairs[i] = new DataRecord();
            pairs[i].category = ByteUtils.readByte(heartTypes, offset++);
            pairs[i].subtype = ByteUtils.readUnsignedByte(heartTypes, offset++);
            // Each pair record carries two trait numbers, subtype and level, with their scores in
            // id and count.
            pairs[i].id = PartyData.typeScores[pairs[i].subtype - 1];
            pairs[i].level = ByteUtils.readUnsignedByte(heartTypes, offset++);
            pairs[i].count = PartyData.typeScores[pairs[i].level - 1];
        }
        int remaining = 15;
        // Each round narrows the candidates with three sorts: by first-trait score, then the rest
        // by second-trait score, then the leaders by combined score. Once no records are left,
        // later rounds leave their chosenTypes entry unchanged.
        for (int i = 0; i < 3; ++i) {
            if (remaining <= 0) {
                remaining = 0;
                continue;
            }
            for (int j = 0; j < remaining - 1; ++j) {
                for (int k = remaining - 1; k > j; --k) {
                    if (pairs[k - 1].id >= pairs[k].id) continue;
                    DataRecord swap = pairs[k];
                    pairs[k] = pairs[k - 1];
                    pairs[k - 1] = swap;
                }
            }
            int topId = pairs[0].id;
            int topGroup = 1;
            for (int j = 1; j < remaining && topId == pairs[j].id; ++j) {
                ++topGroup;
            }
            for (int j = topGroup; j < remaining - 1; ++j) {
                for (int k = remaining - 1; k > j; --k) {
                    if (pairs[k - 1].count >= pairs[k].count) continue;
                    DataRecord swap = pairs[k];
                    pairs[k] = pairs[k - 1];
                    pairs[k - 1] = swap;
                }
            }
            topId = pairs[0].id;
            int countTies = 0;
            // Records after the top group join the candidates while their count equals the
            // leader's id, so a pair whose second trait matches the best first score still
            // competes.
            for (int j = topGroup; j < remaining && topId == pairs[j].count; ++j) {
                ++countTies;
            }
            int candidates = countTies + topGroup;
            for (int j = 0; j < candidates - 1; ++j) {
                for (int k = candidates - 1; k > j; --k) {
                    // Example: (id 9, count 3) and (id 9, count 7) swap, so the pair with total 16
                    // leads.
                    if (pairs[k - 1].id + pairs[k - 1].count >= pairs[k].id + pairs[k].count) continue;
                    DataRecord swap = pairs[k];
                    pairs[k] = pairs[k - 1];
                    pairs[k - 1] = swap;
                }
            }
            topId = pairs[0].id;
            int topCount = pairs[0].count;
            int bestTies = 0;
            // A tie also counts when id and count are swapped, since (5, 8) and (8, 5) add to the
            // same score.
            for (int j = 1; j < remaining && (topId == pairs[j].id && topCount == pairs[j].count || topCount == pairs[j].id && topId == pairs[j].count); ++j) {
                ++bestTies;
            }
            int pick = bestTies != 0 ? Util.randomRange(0, bestTies) : 0;
            PartyData.chosenTypes[i + 1] = pairs[pick].category;
            int pickedSubtype = pairs[pick].subtype;
            int pickedLevel = pairs[pick].level;
            // Drop every pair that shares a trait with the chosen one
            int removed = 0;
            for (int j = 0; j < remaining; ++j) {
                if (pickedSubtype != pairs[j].subtype && pickedSubtype != pairs[j].level && pickedLevel != pairs[j].subtype && pickedLevel != pairs[j].level) continue;
                pairs[j] = null;
                ++removed;
            }
            // Bubbles the remaining records to the front so that the first remaining positions
            // hold the live ones.
            for (int j = 0; j < remaining - 1; ++j) {
                for (int k = remaining - 1; k > j; --k) {
                    if (pairs[k - 1] != null || pairs[k] == null) continue;
                    pairs[k - 1] = pairs[k];
                    pairs[k] = null;
                }
            }
            // If the 15 records pair the six traits once each, the rounds remove 9, then 5,
            // leaving one record for the third round.
            remaining -= removed;
        }
        for (int i = 0; i < 15; ++i) {
            pairs[i] = null;
        }
    }

    /**
     * A character pack (ServerUtil.buildPack) into label slot index: its five look bytes after
     * the reply header (sex, hair type and palette, clothes type and palette). A missing or
     * refused pack leaves the slot as it was.
     */
    public static void load(byte[] pack, int index) {
        // The length check covers the look bytes at offsets 3 to 7.
        if (pack == null || pack.length < 8 || pack[2] != 0) {
            return;
        }
        PartyData.slotX2[index] = ByteUtils.readUnsignedByte(pack, 3);
        PartyData.slotY2[index] = ByteUtils.readUnsignedByte(pack, 4);
        PartyData.slotZ2[index] = ByteUtils.readUnsignedByte(pack, 5);
        PartyData.slotAA[index] = ByteUtils.readUnsignedByte(pack, 6);
        PartyData.slotAB[index] = ByteUtils.readUnsignedByte(pack, 7);
    }

    /**
     * Zeroes the trait totals, all three item flag arrays and both count arrays, and clears
     * finished and totalWeight; unlike commitResults, it hands nothing over.
     */
    public static void clearArrays() {
        for (int i = 0; i < 6; ++i) {
            PartyData.pointTotals[i] = 0;
            PartyData.pointBonuses[i] = 0;
        }
        for (int i = 0; i < 7; ++i) {
            PartyData.itemFlags[i] = 0;
            PartyData.itemFlagsCopy[i] = 0;
            PartyData.itemFlagsAux[i] = 0;
        }
        for (int i = 0; i < 8; ++i) {
            PartyData.itemCounts[i] = 0;
            PartyData.itemCountsAux[i] = 0;
        }
        PartyData.finished = false;
        PartyData.totalWeight = 0;
    }

    /**
     * Hands over a finished round's items: the counted ones go into the bag, the ones over the
     * limit (itemCountsAux) are dropped, and the shown flags catch up with itemFlags.
     */
    public static void commitResults() {
        // Item i of the round is the ItemType.bin byte at i, made into an id in category 50;
        // counts are cleared whether or not they were added.
        byte[] itemTypes = ActorRegistry.loadFile("ItemType.bin");
        for (int i = 0; i < 8; ++i) {
            if (PartyData.itemCounts[i] > 0) {
                BitUtil.addCount(BitUtil.makeId(50, itemTypes[i]), PartyData.itemCounts[i]);
            }
            PartyData.itemCounts[i] = 0;
            PartyData.itemCountsAux[i] = 0;
        }
        // After a finished round itemFlags is all zero, so both shown copies reset.
        ByteUtils.copyArray(PartyData.itemFlagsCopy, 0, PartyData.itemFlags, 0, 7);
        ByteUtils.copyArray(PartyData.itemFlagsAux, 0, PartyData.itemFlags, 0, 7);
        ActorRegistry.markDirty(39);
    }

    // The saved date (yyyymmdd) of the last sprinkle, as a day number
    public static void setSaveValue(int date) {
        PartyData.adjustment = Util.toDays(date);
    }

    /**
     * Always sets finished and may place a rare item in slot 6. It then counts every upgraded
     * slot's item, split by whether that item's registry entry returns 0 from getState(1).
     */
    private static void applyItemBonus() {
        short[] sorted = new short[6];
        ByteUtils.copyArray(sorted, 0, PartyData.pointTotals, 0, 6);
        for (int i = 0; i < 5; ++i) {
            for (int j = 5; j > i; --j) {
                if (sorted[j - 1] >= sorted[j]) continue;
                short swap = sorted[j];
                sorted[j] = sorted[j - 1];
                sorted[j - 1] = swap;
            }
        }
        PartyData.finished = true;
        // Lowest total as a percentage of the highest
        int ratio = sorted[0] != 0 ? sorted[5] * 100 / sorted[0] : 0;
        if (ratio > 0) {
            // Ratios of 1 to 9 use a fixed 5 in 100 chance for flag 9 instead; a ratio of 0,
            // including when the highest total is 0, skips slot 6.
            if (ratio > 0 && ratio <= 9) {
                if (Util.random(100) < ratio) {
                    if (Util.random(100) < 5) {
                        PartyData.itemFlags[6] = 9;
                        PartyData.itemFlagsCopy[6] = 9;
                    } else {
                        PartyData.itemFlags[6] = 8;
                        PartyData.itemFlagsCopy[6] = 8;
                    }
                }
            } else if (Util.random(100) < ratio) {
                if (Util.random(100) < ratio / 10 * 10) {
                    PartyData.itemFlags[6] = 9;
                    PartyData.itemFlagsCopy[6] = 9;
                } else {
                    PartyData.itemFlags[6] = 8;
                    PartyData.itemFlagsCopy[6] = 8;
                }
            }
        }
        int baseIndex = BitUtil.toBaseIndex(50);
        byte[] itemTypes = ActorRegistry.loadBinary("ItemType.bin");
        for (int i = 0; i < 7; ++i) {
            if (PartyData.itemFlags[i] < 2) continue;
            // Flags 2 to 9 map to item indexes 0 to 7, the range of itemCounts; ItemType.bin is
            // read at that index and offset by the category 50 base.
            int itemIndex = PartyData.itemFlags[i] - 2;
            if (ActorRegistry.items[itemTypes[itemIndex] + baseIndex].getState(1) == 0) {
                PartyData.itemCounts[itemIndex]++;
                continue;
            }
            PartyData.itemCountsAux[itemIndex]++;
        }
    }

    static {
        PartyData.typeTable = new int[4][3];
        PartyData.colorTable = new int[4][3];
        PartyData.faceRank = new int[3];
        PartyData.hairRank = new int[3];
        PartyData.statusFlags = new int[5];
        PartyData.slotCounts = null;
        PartyData.slotLengths = new int[5];
        PartyData.slotValues = new int[5][];
        PartyData.typeBytes = new byte[5][];
        PartyData.colorBytes = new byte[5][];
        PartyData.labels = new String[5];
        PartyData.slotTypes = new int[5];
        PartyData.slotLevels = new int[5];
        PartyData.slotStates = new int[5];
        PartyData.slotCosts = new int[5];
        PartyData.slotOrder = new int[5];
        PartyData.slotFlags = new int[5];
        PartyData.pointTotals = new short[6];
        PartyData.pointBonuses = new short[6];
        PartyData.itemFlags = new byte[7];
        PartyData.itemFlagsCopy = new byte[7];
        PartyData.itemFlagsAux = new byte[7];
        PartyData.typeScores = new int[6];
        PartyData.chosenTypes = new byte[4];
        PartyData.itemCounts = new byte[8];
        PartyData.itemCountsAux = new byte[8];
        PartyData.slotX2 = new int[5];
        PartyData.slotY2 = new int[5];
        PartyData.slotZ2 = new int[5];
        PartyData.slotAA = new int[5];
        PartyData.slotAB = new int[5];
        PartyData.values = new int[1][1];
        PartyData.party = new int[] {255, 255, 255};
        PartyData.nameKey = "";
        PartyData.labelText = "";
        PartyData.packId = "-1";
    }
}
