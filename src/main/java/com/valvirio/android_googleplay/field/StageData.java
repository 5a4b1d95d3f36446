/*
 * Loads two sets of goal records from binary data: entries grouped into sections, and a flat list
 * of items. For each record it prebuilds display strings: its condition lines, its reward lines
 * and its flavor text split into lines. updateSectionStatus and updateItemStatus then check each
 * record's three conditions against the party, storage and counters, and store a state from 0 to 3
 * along with per-state tallies. The sort methods, buildCategoryIndex and isInCategory read those
 * states, so they run after an update, and every update needs the matching load first. All state
 * is static and shared, including the checkResult scratch object that the require helpers
 * overwrite.
 */
package com.valvirio.android_googleplay.field;

import com.valvirio.android_googleplay.dqmw.Util;

final class StageData {
    /**
     * Number of sections read by loadSections; every per-section array below is allocated with
     * this length.
     */
    private static int sectionCount;
    /**
     * Entry count per section; the header holds all of these before the first entry record.
     */
    private static int[] entryCounts;
    /**
     * For each section, how many entries currently hold each of the states 0 to 3; evaluateSection
     * zeroes and rebuilds it.
     */
    private static int[][] stateCounts;
    /**
     * For each section, how many entries hold a nonzero state after the last evaluateSection.
     */
    private static int[] activeCounts;
    private static CombatantData[][] entries;
    /**
     * Section picked by updateSectionStatus; buildCategoryIndex reads entries only from this
     * section.
     */
    private static int currentSection;
    /**
     * Per-section summary written by evaluateSection: 3 when every entry is in state 3, otherwise
     * 1.
     */
    private static int[] sectionStatus;
    /**
     * Number of valid positions in each row of sortedEntryIndex after sortSections.
     */
    private static int[] sortedCounts;
    /**
     * Per section, entry indices ordered by state as sortSections fills them; each row has room
     * for every entry.
     */
    private static int[][] sortedEntryIndex;
    private static int itemCount;
    /**
     * Number of items in each state 0 to 3, rebuilt by updateItemStatus.
     */
    private static int[] itemStateCounts;
    /**
     * Items whose state is nonzero, meaning visible items, after the last updateItemStatus.
     */
    private static int activeItemCount;
    private static CombatantSlot[] items;
    /**
     * 3 when every item is in state 3 after updateItemStatus, otherwise 1.
     */
    private static int itemStatus;
    private static int sortedItemCount;
    /**
     * Item indices ordered by state; only the first sortedItemCount positions are valid.
     */
    private static int[] sortedItemIndex;
    /**
     * Size of each of the seven category lists; between buildCategoryIndex's passes it also serves
     * as the write cursor.
     */
    private static int[] categoryCounts;
    /**
     * For each category from 0 to 6, the status values collected from records in state 1.
     */
    private static int[][] categoryLists;
    /**
     * Scratch result that every require helper overwrites; callers must copy its id and text
     * before running the next check.
     */
    private static IdText checkResult;
    /**
     * Indexed by the comparison code 0 to 3; codes 0 and 1 add no suffix to a condition line.
     */
    private static final String[] comparisonLabels;
    /**
     * Eleven tags indexed directly by a condition or reward id, or by its high byte, so those
     * values must be between 0 and 10.
     */
    private static final String[] imageTags;
    /**
     * One hundred tags indexed by a category value modulo 100; the empty strings add nothing to
     * the rendered text.
     */
    static final String[] iconTags;

    /**
     * Tests flag index of group in the flag record; indexes beyond its bounds are not set, as in
     * evaluateSection.
     */
    public static boolean isFlagSet(int group, int index) {
        FlagRecord flags = ActorRegistry.flagRecord;
        // The && chain stops at the first false test, so groupSizes and flags are indexed only
        // after group and index are known to be below their bounds; both arguments must be
        // non-negative.
        return group < flags.groupCount
                && index < flags.groupSizes[group]
                && flags.flags[group][index];
    }

    public static int getCurrentSection() {
        return currentSection;
    }

    /**
     * The count comes from the last evaluateSection; the array is empty of meaning before
     * loadSections runs.
     */
    public static int getActiveCount(int section) {
        return activeCounts[section];
    }

    /**
     * state must be 0 to 3, the only row positions allocated by loadSections.
     */
    public static int getStateCount(int section, int state) {
        return stateCounts[section][state];
    }

    /**
     * Returns a condition line built at load time; slots at or beyond getEntryCount(section,
     * entry) hold the empty string.
     */
    public static String getEntryText(int section, int entry, int slot) {
        return entries[section][entry].names[slot];
    }

    /**
     * Re-evaluates every section from last to first, so currentSection ends as the lowest-index
     * section that is not fully complete. Example with three sections whose statuses come out [3,
     * 1, 1]: i=2 sets 2, i=1 sets 1, i=0 is complete and is skipped, leaving 1.
     */
    public static void updateSectionStatus(FlagRecord flags) {
        // -1 marks that no incomplete section has been found yet.
        currentSection = -1;
        for (int i = sectionCount - 1; i >= 0; i--) {
            evaluateSection(flags, i);
            if (sectionStatus[i] != 3) {
                currentSection = i;
            }
        }
        // If every section is complete, fall back to the last one so the index stays valid.
        if (currentSection < 0) {
            currentSection = sectionCount - 1;
        }
    }

    /**
     * Recomputes the state of every entry in one section. A set flag forces state 3. Otherwise
     * each of the three conditions is checked through a require helper, and the state becomes 2 if
     * all three are met or 1 if not. The per-state tallies, the active count and sectionStatus are
     * refreshed at the same time.
     */
    public static void evaluateSection(FlagRecord flags, int section) {
        // Tallies are zeroed first because this method runs again on every update and only
        // increments them afterwards.
        for (int s = 0; s < 4; s++) {
            stateCounts[section][s] = 0;
        }
        activeCounts[section] = 0;
        int completed = 0;
        for (int i = 0; i < entryCounts[section]; i++) {
            // The entry's level field, read first in its record, acts as its flag index within
            // this section's flag group.
            int groupId = getEntryId(section, i);
            // Same bounds-guarded flag test as isFlagSet, using the section as the group.
            boolean exempt = section < flags.groupCount
                    && groupId < flags.groupSizes[section]
                    && flags.flags[section][groupId];
            if (exempt) {
                // An entry with a set flag is marked complete, and each of its three conditions is
                // reported as met with id 2.
                entries[section][i].exp = 3;
                for (int j = 0; j < 3; j++) {
                    entries[section][i].effects[j] = "<IE2>達成！";
                    entries[section][i].spells[j] = 2;
                }
            } else {
                // Counts conditions whose stored id is 2, the met result.
                int score = 0;
                for (int m = 0; m < 3; m++) {
                    int target = entries[section][i].atk[m];
                    switch (target) {
                        // Code 0 means an empty condition slot; it counts as met so a record with
                        // fewer than three conditions can still reach a score of 3.
                        case 0:
                            checkResult.set(2, "<IE2>達成！");
                            break;
                        case 1:
                            requireTypeCount(entries[section][i].def[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 2:
                            requireKindCount(entries[section][i].def[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 3:
                            requireSlotCount(entries[section][i].def[m], entries[section][i].agi[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 4:
                            requireUnitCount(entries[section][i].def[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 5:
                            requireSeriesCount(entries[section][i].def[m], entries[section][i].agi[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 6:
                            requireLevelCount(entries[section][i].def[m], entries[section][i].agi[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 7:
                            requireStatCount(entries[section][i].def[m], entries[section][i].agi[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 8:
                            requireBudgetCount(entries[section][i].def[m], entries[section][i].agi[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 9:
                            requireRankCount(entries[section][i].def[m], entries[section][i].agi[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 10:
                            requireHintCount(entries[section][i].def[m], entries[section][i].agi[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 11:
                            requireAllConditions(entries[section][i].def[m], entries[section][i].agi[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 12:
                            requireItemCount(entries[section][i].def[m], entries[section][i].agi[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 13:
                            requireEntryDateCount(entries[section][i].def[m], entries[section][i].agi[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 14:
                            requireCoinCount(entries[section][i].def[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 15:
                            requireKeyCount(entries[section][i].mag[m], checkResult);
                            break;
                        case 16:
                            requireCrystalCount(entries[section][i].mag[m], checkResult);
                            break;
                        case 17:
                            requireMedalCount(entries[section][i].mag[m], checkResult);
                            break;
                        case 18:
                            requireGemCount(entries[section][i].mag[m], checkResult);
                            break;
                        case 19:
                            requireNoPendingReward(entries[section][i].def[m], checkResult);
                            break;
                        case 20:
                            requireBudgetLimit(entries[section][i].def[m], entries[section][i].mag[m], checkResult);
                            break;
                        case 21:
                            requireTotalBudget(entries[section][i].mag[m], checkResult);
                            break;
                        // Unknown condition codes also count as met.
                        default:
                            checkResult.set(2, "<IE2>達成！");
                            break;
                    }
                    // Copied at once, because the next iteration's helper overwrites the shared
                    // checkResult.
                    entries[section][i].spells[m] = checkResult.id;
                    entries[section][i].effects[m] = checkResult.text;
                    // Reads back the id just stored, so the score counts the conditions that
                    // reported 2.
                    if (getEntryValue(section, i, m) == 2) {
                        score++;
                    }
                }
                // State 3 only comes from the flag above; a fully met entry reaches 2 here.
                if (score >= 3) {
                    entries[section][i].exp = 2;
                } else {
                    entries[section][i].exp = 1;
                }
            }
            // Every branch above sets the state to 1, 2 or 3, so after the loop activeCounts
            // equals entryCounts for this section.
            int state = getEntryState(section, i);
            if (state == 3) {
                completed++;
            }
            if (state != 0) {
                activeCounts[section]++;
            }
            stateCounts[section][state]++;
        }
        // A section with no entries compares 0 == 0 and is marked complete.
        if (completed == entryCounts[section]) {
            sectionStatus[section] = 3;
        } else {
            sectionStatus[section] = 1;
        }
    }

    /**
     * Parses the section data through the static ByteStream and replaces every per-section array.
     * The layout is a short section count, one short entry count per section, then each entry
     * record in order. It then makes a second pass that renders condition, reward and flavor text
     * for every entry. The stream is released at the end.
     */
    public static void loadSections(byte[] data) {
        ByteStream.setBuffer(data);
        sectionCount = ByteStream.readShort();
        entryCounts = new int[sectionCount];
        stateCounts = new int[sectionCount][];
        activeCounts = new int[sectionCount];
        entries = new CombatantData[sectionCount][];
        // A new load starts at section 0 until updateSectionStatus picks a section.
        currentSection = 0;
        sectionStatus = new int[sectionCount];
        sortedCounts = new int[sectionCount];
        sortedEntryIndex = new int[sectionCount][];
        for (int s = 0; s < sectionCount; s++) {
            stateCounts[s] = new int[4];
        }
        for (int s = 0; s < sectionCount; s++) {
            entryCounts[s] = ByteStream.readShort();
        }
        // Each record holds: a short level, four length-prefixed strings, three conditions, three
        // rewards, two category slots and a flavor string. A condition is a byte code, a short
        // pair, a byte comparison and an int amount. A reward is a byte type, a short pair and an
        // int count. A category slot is a byte and a short pair.
        for (int s = 0; s < sectionCount; s++) {
            entries[s] = new CombatantData[entryCounts[s]];
            sortedEntryIndex[s] = new int[entryCounts[s]];
            for (int i = 0; i < entryCounts[s]; i++) {
                entries[s][i] = new CombatantData();
                entries[s][i].level = ByteStream.readShort();
                entries[s][i].name = ByteStream.readPrefixedString();
                entries[s][i].icon = ByteStream.readPrefixedString();
                entries[s][i].title = ByteStream.readPrefixedString();
                entries[s][i].subtitle = ByteStream.readPrefixedString();
                for (int n = 0; n < 3; n++) {
                    entries[s][i].atk[n] = ByteStream.readByte();
                    int iVal = ByteStream.readShort();
                    int iVal2 = ByteStream.readShort();
                    // a non-negative second value means both hold one byte of a 16-bit id
                    if (iVal2 >= 0) {
                        // Example: shorts 0x0012 and 0x0034 combine to 0x1234, which is 4660; when
                        // the second short is negative, the first one is kept unchanged.
                        iVal = (iVal & 0xff) << 8;
                        iVal |= (iVal2 & 0xff) << 0;
                    }
                    entries[s][i].def[n] = iVal;
                    entries[s][i].agi[n] = ByteStream.readByte();
                    entries[s][i].mag[n] = ByteStream.readInt();
                }
                for (int n = 0; n < 3; n++) {
                    entries[s][i].res[n] = ByteStream.readByte();
                    int iVal3 = ByteStream.readShort();
                    int iVal4 = ByteStream.readShort();
                    // Reward ids use the same short-pair rule as condition ids.
                    if (iVal4 >= 0) {
                        iVal3 = (iVal3 & 0xff) << 8;
                        iVal3 |= (iVal4 & 0xff) << 0;
                    }
                    entries[s][i].hit[n] = iVal3;
                    entries[s][i].eva[n] = ByteStream.readInt();
                }
                for (int n = 0; n < 2; n++) {
                    entries[s][i].elements[n] = ByteStream.readByte();
                    int iVal5 = ByteStream.readShort();
                    int iVal6 = ByteStream.readShort();
                    // Category slot ids use the same short-pair rule.
                    if (iVal6 >= 0) {
                        iVal5 = (iVal5 & 0xff) << 8;
                        iVal5 |= (iVal6 & 0xff) << 0;
                    }
                    entries[s][i].statuses[n] = iVal5;
                }
                entries[s][i].flavor = ByteStream.readPrefixedString();
            }
        }
        // Rendering runs after every record is read, so all entries exist before any text is
        // built.
        for (int s = 0; s < sectionCount; s++) {
            for (int i = 0; i < entryCounts[s]; i++) {
                CombatantData entry = entries[s][i];
                // hp counts rendered condition lines and also gives the next slot to write.
                entry.hp = 0;
                for (int n = 0; n < 3; n++) {
                    // All three slots are cleared first, so slots left unused read as empty
                    // strings.
                    entry.names[n] = "";
                }
                for (int n = 0; n < 3; n++) {
                    int atk = entry.atk[n];
                    int def = entry.def[n];
                    int agi = entry.agi[n];
                    int mag = entry.mag[n];
                    // Code 0 ends the list; any later slots stay empty even if their codes are
                    // nonzero.
                    if (atk == 0) {
                        break;
                    }
                    String text = "";
                    // Most codes build a label, then a threshold with its comparison suffix, then
                    // "×" and the required count. Example, code 5 with def 100, agi 2, mag 3: "ＨＰ"
                    // + formatWide(100) + "以上" + "の魔物" + "×" + formatWide(3).
                    switch (atk) {
                        case 1:
                            // imageTags has eleven slots, so def must be 0 to 10 for codes 1 and
                            // 20.
                            text += imageTags[def];
                            text += MapData.familyName(def);
                            text += "系";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 2:
                            // For code 2, the image tag is chosen by the high byte of the combined
                            // id.
                            text += imageTags[Character.highByte(def)];
                            text += Character.nameById(def);
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 3:
                            text += "<IE2>";
                            text += Util.formatWide(def);
                            // agi is the comparison code that matchesComparison later applies, so
                            // it must be 0 to 3.
                            text += comparisonLabels[agi];
                            text += "の魔物";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 4:
                            text += "特技";
                            text += ItemData.get(def).name;
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 5:
                            text += "ＨＰ";
                            text += Util.formatWide(def);
                            text += comparisonLabels[agi];
                            text += "の魔物";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 6:
                            text += "ＭＰ";
                            text += Util.formatWide(def);
                            text += comparisonLabels[agi];
                            text += "の魔物";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 7:
                            text += "攻撃力";
                            text += Util.formatWide(def);
                            text += comparisonLabels[agi];
                            text += "の魔物";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 8:
                            text += "守備力";
                            text += Util.formatWide(def);
                            text += comparisonLabels[agi];
                            text += "の魔物";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 9:
                            text += "素早さ";
                            text += Util.formatWide(def);
                            text += comparisonLabels[agi];
                            text += "の魔物";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 10:
                            text += "賢さ";
                            text += Util.formatWide(def);
                            text += comparisonLabels[agi];
                            text += "の魔物";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 11:
                            text += "全能力";
                            text += Util.formatWide(def);
                            text += comparisonLabels[agi];
                            text += "の魔物";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 12:
                            text += "レベル";
                            text += Util.formatWide(def);
                            text += comparisonLabels[agi];
                            text += "の魔物";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 13:
                            text += "プラス値";
                            text += Util.formatWide(def);
                            text += comparisonLabels[agi];
                            text += "の魔物";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 14: {
                            // Eight ids built with BitUtil.makeId(90, n) get fixed tags. Any other
                            // id uses the image tag from BitUtil.iconIndex when that is
                            // non-negative, and otherwise the icon tag for its category modulo
                            // 100.
                            int kind = BitUtil.categoryOf(def);
                            if (def == BitUtil.makeId(90, 2)) {
                                text += "<IE6>";
                            } else if (def == BitUtil.makeId(90, 3)) {
                                text += "<IE7>";
                            } else if (def == BitUtil.makeId(90, 4)) {
                                text += "<IE8>";
                            } else if (def == BitUtil.makeId(90, 5)) {
                                text += "<IE9>";
                            } else if (def == BitUtil.makeId(90, 7)) {
                                text += "<IE16>";
                            } else if (def == BitUtil.makeId(90, 8)) {
                                text += "<II43>";
                            } else if (def == BitUtil.makeId(90, 9)) {
                                text += "<II41>";
                            } else if (def == BitUtil.makeId(90, 10)) {
                                text += "<II42>";
                            } else {
                                int n2 = BitUtil.iconIndex(def);
                                if (n2 < 0) {
                                    text += iconTags[kind % 100];
                                } else {
                                    text += imageTags[n2];
                                }
                            }
                            text += BitUtil.itemName(def);
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        }
                        // Codes 15 to 18 show only the required amount after their label.
                        case 15:
                            text += "ハンターランク";
                            text += Util.formatWide(mag);
                            break;
                        case 16:
                            text += "バトルランク";
                            text += Util.formatWide(mag);
                            break;
                        case 17:
                            text += "錬金ランク";
                            text += Util.formatWide(mag);
                            break;
                        case 18:
                            text += "所持金";
                            text += Util.formatWide(mag);
                            text += "Ｇ";
                            break;
                        case 19:
                            // def indexes ActorRegistry.discoveryNames for code 19; the check for
                            // this code uses the same index.
                            text += ActorRegistry.discoveryNames[def];
                            text += "を発見";
                            break;
                        case 20:
                            text += imageTags[def];
                            text += MapData.familyName(def);
                            text += "系の図鑑";
                            text += "×";
                            text += Util.formatWide(mag);
                            break;
                        case 21:
                            text += "図鑑";
                            text += "×";
                            text += Util.formatWide(mag);
                            // A code outside 1 to 21 has no case, so its slot still takes a line
                            // but holds an empty string.
                            break;
                    }
                    // Post-increment: the text goes into slot hp, and hp then counts it.
                    int hp = entry.hp;
                    entry.hp = hp + 1;
                    entry.names[hp] = text;
                }
                // mp counts rendered reward lines, and computeEntryValue and evaluateEntryEffect
                // loop or index up to it.
                entry.mp = 0;
                for (int ix = 0; ix < 3; ix++) {
                    entry.descriptions[ix] = "";
                }
                for (int ix = 0; ix < 3; ix++) {
                    int type = entry.res[ix];
                    int arg1 = entry.hit[ix];
                    int arg2 = entry.eva[ix];
                    // Type 0 ends the reward list the same way code 0 ends the conditions.
                    if (type == 0) {
                        break;
                    }
                    String desc = "";
                    // Types 2 to 5 add "×" and a count only when the count is above 1, so a count
                    // of 1 shows the name alone; type 1 always shows its amount with "Ｇ".
                    switch (type) {
                        case 1:
                            desc += Util.formatWide(arg2);
                            desc += "Ｇ";
                            break;
                        case 2: {
                            int kind = BitUtil.categoryOf(arg1);
                            if (arg1 == BitUtil.makeId(90, 2)) {
                                desc += "<IE6>";
                            } else if (arg1 == BitUtil.makeId(90, 3)) {
                                desc += "<IE7>";
                            } else if (arg1 == BitUtil.makeId(90, 4)) {
                                desc += "<IE8>";
                            } else if (arg1 == BitUtil.makeId(90, 5)) {
                                desc += "<IE9>";
                            } else if (arg1 == BitUtil.makeId(90, 7)) {
                                desc += "<IE16>";
                            } else if (arg1 == BitUtil.makeId(90, 8)) {
                                desc += "<II43>";
                            } else if (arg1 == BitUtil.makeId(90, 9)) {
                                desc += "<II41>";
                            } else if (arg1 == BitUtil.makeId(90, 10)) {
                                desc += "<II42>";
                            } else {
                                int n2 = BitUtil.iconIndex(arg1);
                                if (n2 < 0) {
                                    desc += iconTags[kind % 100];
                                } else {
                                    desc += imageTags[n2];
                                }
                            }
                            desc += BitUtil.itemName(arg1);
                            if (arg2 > 1) {
                                desc += "×";
                                desc += Util.formatWide(arg2);
                            }
                            break;
                        }
                        case 3:
                            desc += "<II5>";
                            desc += "魔物のエサドリンク";
                            if (arg2 > 1) {
                                desc += "×";
                                desc += Util.formatWide(arg2);
                            }
                            break;
                        case 4:
                            desc += "<II7>";
                            desc += "キメラのつばさ";
                            if (arg2 > 1) {
                                desc += "×";
                                desc += Util.formatWide(arg2);
                            }
                            break;
                        case 5:
                            desc += imageTags[Character.highByte(arg1)];
                            desc += Character.nameById(arg1);
                            if (arg2 > 1) {
                                desc += "×";
                                desc += Util.formatWide(arg2);
                            }
                            break;
                    }
                    int n = entry.mp;
                    entry.mp = n + 1;
                    entry.descriptions[n] = desc;
                }
                // rank first counts flavor lines and then indexes the skills array as it is
                // filled.
                entry.rank = 0;
                int lineStart = 0;
                // Counts the lines Util.nextLine yields until it reports a negative next start.
                // The loop always runs at least once, so at least one line is counted.
                while (lineStart >= 0) {
                    String[] out = new String[1];
                    int[] next = new int[1];
                    Util.nextLine(entry.flavor, lineStart, out, next);
                    lineStart = next[0];
                    entry.rank++;
                }
                // Second pass over the same flavor string, now storing each line; it yields the
                // same number of lines as the counting pass, so the array fits.
                entry.skills = new String[entry.rank];
                entry.rank = 0;
                int lineStart2 = 0;
                while (lineStart2 >= 0) {
                    String[] out2 = new String[1];
                    int[] next2 = new int[1];
                    Util.nextLine(entry.flavor, lineStart2, out2, next2);
                    String line = out2[0];
                    lineStart2 = next2[0];
                    entry.skills[entry.rank] = line;
                    entry.rank++;
                }
            }
        }
        // Releases the stream only after both passes, since rendering calls helpers but reads
        // nothing more from the stream.
        ByteStream.release();
    }

    static {
        // checkResult is created once and reused by every condition check.
        checkResult = new IdText();
        comparisonLabels = new String[] {"", "", "以上", "以下"};
        imageTags = new String[] {
                "<IM0>","<IM1>","<IM2>","<IM3>","<IM4>","<IM5>","<IM6>","<IM7>","<IM8>","<IM9>","<IM10>"
        };
        // Ten rows of ten give exactly one hundred entries, matching the modulo-100 index used
        // when rendering.
        iconTags = new String[] {
                "<II10>","<II11>","<II12>","<II13>","<II14>","<II15>","<II16>","<II17>","<II18>","<II19>",
                "<II20>","<II21>","<II23>","<II24>","<II25>","<II26>","<II27>","<II28>","<II29>","<II30>",
                "","","","","","","","","","",
                "<II3>","","","","","","","","","",
                "","","","","","","","","","",
                "<II3>","","","","","","","","","",
                "<II38>","<II39>","<II40>","","","","","","","",
                "<II3>","","","","","","","","","",
                "","","","","","","","","","",
                "<II3>","","","","","","","","",""
        };
    }

    /**
     * Counts party and storage characters whose baseLevel + 1 passes matchesComparison against
     * slotType. If the count reaches required, the result is id 2 with the met text; otherwise it
     * is id 1 with "あと", the shortfall and "体". Example: required 5 with 3 matches gives あと +
     * formatWide(2) + 体. The other count-based helpers below share this result pattern.
     */
    private static boolean requireSlotCount(int slotType, int comparison, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            if (matchesComparison(slotType, comparison, ActorRegistry.party[i].character.baseLevel + 1)) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            if (matchesComparison(slotType, comparison, ActorRegistry.storage[i].character.baseLevel + 1)) {
                slotCount++;
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text += "体");
        }
        return met3;
    }

    /**
     * Counts characters whose kind equals the given kind exactly; no comparison code is used.
     */
    private static boolean requireTypeCount(int kind, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            if (ActorRegistry.party[i].character.kind == kind) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            if (ActorRegistry.storage[i].character.kind == kind) {
                slotCount++;
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text + "体");
        }
        return met3;
    }

    /**
     * Compares the hunter rank directly. The shortfall figure comes from RankTable for the
     * required rank.
     */
    private static boolean requireKeyCount(int required, IdText result) {
        // Starts as met and turns false only on the shortfall branch; the other point and amount
        // helpers follow the same shape.
        boolean met3 = true;
        if (PartyData.points >= required) {
            result.set(2, "<IE2>達成！");
        } else {
            String text = "あと" + Util.formatWide(RankTable.hunterPointsToRank(required));
            result.set(1, text + "Ｐ");
            met3 = false;
        }
        return met3;
    }

    /**
     * Counts visible items only: hidden items hold state 0, and updateItemStatus skips them when
     * counting.
     */
    public static int getItemCount() {
        return activeItemCount;
    }

    public static int getSortedCount(int section) {
        return sortedCounts[section];
    }

    /**
     * The level field read at the start of each record; evaluateSection uses it as the flag index.
     */
    public static int getEntryId(int section, int entry) {
        return entries[section][entry].level;
    }

    /**
     * Returns a reward line; slots at or beyond getEntryCounter(section, entry) are empty strings.
     */
    public static String getEntryLine(int section, int entry, int line) {
        return entries[section][entry].descriptions[line];
    }

    /**
     * Same state rules as evaluateSection, applied to the flat item list, with two differences. An
     * item that fails isItemVisible gets state 0, which sections never use. The skip flag comes
     * from flags.singleFlags, indexed by the item's level.
     */
    public static void updateItemStatus(FlagRecord flags) {
        for (int s = 0; s < 4; s++) {
            itemStateCounts[s] = 0;
        }
        activeItemCount = 0;
        int completed = 0;
        for (int i = 0; i < itemCount; i++) {
            // A hidden item goes into itemStateCounts[0] but not into the active count, and it
            // stops itemStatus from reaching 3.
            if (!isItemVisible(i)) {
                items[i].exp = 0;
            } else {
                int groupId = getItemId(i);
                // Bounds-checked against singleCount before indexing, in the same way the section
                // check guards its group.
                boolean exempt = groupId < flags.singleCount && flags.singleFlags[groupId];
                if (exempt) {
                    items[i].exp = 3;
                    for (int j = 0; j < 3; j++) {
                        items[i].effects[j] = "<IE2>達成！";
                        items[i].spells[j] = 2;
                    }
                } else {
                    int score = 0;
                    for (int m = 0; m < 3; m++) {
                        int target = items[i].atk[m];
                        switch (target) {
                            case 0:
                                checkResult.set(2, "<IE2>達成！");
                                break;
                            case 1:
                                requireTypeCount(items[i].def[m], items[i].mag[m], checkResult);
                                break;
                            case 2:
                                requireKindCount(items[i].def[m], items[i].mag[m], checkResult);
                                break;
                            case 3:
                                requireSlotCount(items[i].def[m], items[i].agi[m], items[i].mag[m], checkResult);
                                break;
                            case 4:
                                requireUnitCount(items[i].def[m], items[i].mag[m], checkResult);
                                break;
                            case 5:
                                requireSeriesCount(items[i].def[m], items[i].agi[m], items[i].mag[m], checkResult);
                                break;
                            case 6:
                                requireLevelCount(items[i].def[m], items[i].agi[m], items[i].mag[m], checkResult);
                                break;
                            case 7:
                                requireStatCount(items[i].def[m], items[i].agi[m], items[i].mag[m], checkResult);
                                break;
                            case 8:
                                requireBudgetCount(items[i].def[m], items[i].agi[m], items[i].mag[m], checkResult);
                                break;
                            case 9:
                                requireRankCount(items[i].def[m], items[i].agi[m], items[i].mag[m], checkResult);
                                break;
                            case 10:
                                requireHintCount(items[i].def[m], items[i].agi[m], items[i].mag[m], checkResult);
                                break;
                            case 11:
                                requireAllConditions(items[i].def[m], items[i].agi[m], items[i].mag[m], checkResult);
                                break;
                            case 12:
                                requireItemCount(items[i].def[m], items[i].agi[m], items[i].mag[m], checkResult);
                                break;
                            case 13:
                                requireEntryDateCount(items[i].def[m], items[i].agi[m], items[i].mag[m], checkResult);
                                break;
                            case 14:
                                requireCoinCount(items[i].def[m], items[i].mag[m], checkResult);
                                break;
                            case 15:
                                requireKeyCount(items[i].mag[m], checkResult);
                                break;
                            case 16:
                                requireCrystalCount(items[i].mag[m], checkResult);
                                break;
                            case 17:
                                requireMedalCount(items[i].mag[m], checkResult);
                                break;
                            case 18:
                                requireGemCount(items[i].mag[m], checkResult);
                                break;
                            case 19:
                                requireNoPendingReward(items[i].def[m], checkResult);
                                break;
                            case 20:
                                requireBudgetLimit(items[i].def[m], items[i].mag[m], checkResult);
                                break;
                            case 21:
                                requireTotalBudget(items[i].mag[m], checkResult);
                                break;
                            default:
                                checkResult.set(2, "<IE2>達成！");
                                break;
                        }
                        // Copied immediately, because the next check overwrites the shared
                        // checkResult.
                        items[i].spells[m] = checkResult.id;
                        items[i].effects[m] = checkResult.text;
                        if (getItemValueAt(i, m) == 2) {
                            score++;
                        }
                    }
                    if (score >= 3) {
                        items[i].exp = 2;
                    } else {
                        items[i].exp = 1;
                    }
                }
            }
            int state = getItemState(i);
            if (state == 3) {
                completed++;
            }
            if (state != 0) {
                activeItemCount++;
            }
            itemStateCounts[state]++;
        }
        // With no items, 0 == 0 marks the list complete.
        if (completed == itemCount) {
            itemStatus = 3;
        } else {
            itemStatus = 1;
        }
    }

    /**
     * Parses the item data, replacing the previous item arrays, and renders the same three kinds
     * of text as loadSections. The strings here are read with readPrefixedStringUtf. Each record
     * also holds two ints, index and count, which isItemVisible compares against a stored minimum.
     */
    public static void loadItems(byte[] data) {
        // The loop uses the old itemCount and array, so it must run before itemCount is
        // overwritten below.
        for (int i = 0; i < itemCount; i++) {
            items[i].skills = (String[])null;
            items[i] = null;
        }
        sortedItemIndex = null;
        items = (CombatantSlot[])null;
        itemStateCounts = null;
        ByteStream.setBuffer(data);
        // Skips the first three bytes of the buffer; the item count follows them.
        ByteStream.position = 3;
        itemCount = ByteStream.readShort();
        itemStateCounts = new int[4];
        // With a count of zero, items and sortedItemIndex stay null; every loop is bounded by
        // itemCount, so none of them index into the null arrays.
        if (itemCount > 0) {
            items = new CombatantSlot[itemCount];
            sortedItemIndex = new int[itemCount];
        }
        for (int i = 0; i < itemCount; i++) {
            items[i] = new CombatantSlot();
            items[i].level = ByteStream.readShort();
            items[i].index = ByteStream.readInt();
            items[i].count = ByteStream.readInt();
            items[i].name = ByteStream.readPrefixedStringUtf();
            items[i].icon = ByteStream.readPrefixedStringUtf();
            items[i].title = ByteStream.readPrefixedStringUtf();
            items[i].subtitle = ByteStream.readPrefixedStringUtf();
            for (int j = 0; j < 3; j++) {
                items[i].atk[j] = ByteStream.readByte();
                int iVal = ByteStream.readShort();
                int iVal2 = ByteStream.readShort();
                if (iVal2 >= 0) {
                    iVal = (iVal & 0xff) << 8;
                    iVal |= (iVal2 & 0xff) << 0;
                }
                items[i].def[j] = iVal;
                items[i].agi[j] = ByteStream.readByte();
                items[i].mag[j] = ByteStream.readInt();
            }
            // The short pair is combined by the same rule as conditions, even though the local
            // names are swapped here.
            for (int j = 0; j < 3; j++) {
                items[i].res[j] = ByteStream.readByte();
                int iVal2 = ByteStream.readShort();
                int iVal = ByteStream.readShort();
                if (iVal >= 0) {
                    iVal2 = (iVal2 & 0xff) << 8;
                    iVal2 |= (iVal & 0xff) << 0;
                }
                items[i].hit[j] = iVal2;
                items[i].eva[j] = ByteStream.readInt();
            }
            for (int j = 0; j < 2; j++) {
                items[i].elements[j] = ByteStream.readByte();
                int iVal3 = ByteStream.readShort();
                int iVal2 = ByteStream.readShort();
                if (iVal2 >= 0) {
                    iVal3 = (iVal3 & 0xff) << 8;
                    iVal3 |= (iVal2 & 0xff) << 0;
                }
                items[i].statuses[j] = iVal3;
            }
            items[i].flavor = ByteStream.readPrefixedStringUtf();
        }
        // Rendering matches loadSections case for case; the assignment to a CombatantData variable
        // compiles, which shows that CombatantSlot is a subtype of it.
        for (int i = 0; i < itemCount; i++) {
            CombatantData item = items[i];
            item.hp = 0;
            for (int n = 0; n < 3; n++) {
                item.names[n] = "";
            }
            for (int n = 0; n < 3; n++) {
                int atk = item.atk[n];
                int def = item.def[n];
                int agi = item.agi[n];
                int mag = item.mag[n];
                // Code 0 ends the item's condition list, and later slots keep their empty strings.
                if (atk == 0) {
                    break;
                }
                String text = "";
                switch (atk) {
                    case 1:
                        text += imageTags[def];
                        text += MapData.familyName(def);
                        text += "系";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 2:
                        text += imageTags[Character.highByte(def)];
                        text += Character.nameById(def);
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 3:
                        text += "<IE2>";
                        text += Util.formatWide(def);
                        text += comparisonLabels[agi];
                        text += "の魔物";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 4:
                        text += "特技";
                        text += ItemData.get(def).name;
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 5:
                        text += "ＨＰ";
                        text += Util.formatWide(def);
                        text += comparisonLabels[agi];
                        text += "の魔物";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 6:
                        text += "ＭＰ";
                        text += Util.formatWide(def);
                        text += comparisonLabels[agi];
                        text += "の魔物";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 7:
                        text += "攻撃力";
                        text += Util.formatWide(def);
                        text += comparisonLabels[agi];
                        text += "の魔物";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 8:
                        text += "守備力";
                        text += Util.formatWide(def);
                        text += comparisonLabels[agi];
                        text += "の魔物";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 9:
                        text += "素早さ";
                        text += Util.formatWide(def);
                        text += comparisonLabels[agi];
                        text += "の魔物";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 10:
                        text += "賢さ";
                        text += Util.formatWide(def);
                        text += comparisonLabels[agi];
                        text += "の魔物";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 11:
                        text += "全能力";
                        text += Util.formatWide(def);
                        text += comparisonLabels[agi];
                        text += "の魔物";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 12:
                        text += "レベル";
                        text += Util.formatWide(def);
                        text += comparisonLabels[agi];
                        text += "の魔物";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 13:
                        text += "プラス値";
                        text += Util.formatWide(def);
                        text += comparisonLabels[agi];
                        text += "の魔物";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    // The same fixed-id tag selection as in loadSections, used for the item's
                    // condition text.
                    case 14: {
                        int kind = BitUtil.categoryOf(def);
                        if (def == BitUtil.makeId(90, 2)) {
                            text += "<IE6>";
                        } else if (def == BitUtil.makeId(90, 3)) {
                            text += "<IE7>";
                        } else if (def == BitUtil.makeId(90, 4)) {
                            text += "<IE8>";
                        } else if (def == BitUtil.makeId(90, 5)) {
                            text += "<IE9>";
                        } else if (def == BitUtil.makeId(90, 7)) {
                            text += "<IE16>";
                        } else if (def == BitUtil.makeId(90, 8)) {
                            text += "<II43>";
                        } else if (def == BitUtil.makeId(90, 9)) {
                            text += "<II41>";
                        } else if (def == BitUtil.makeId(90, 10)) {
                            text += "<II42>";
                        } else {
                            int n2 = BitUtil.iconIndex(def);
                            if (n2 < 0) {
                                text += iconTags[kind % 100];
                            } else {
                                text += imageTags[n2];
                            }
                        }
                        text += BitUtil.itemName(def);
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    }
                    case 15:
                        text += "ハンターランク";
                        text += Util.formatWide(mag);
                        break;
                    case 16:
                        text += "バトルランク";
                        text += Util.formatWide(mag);
                        break;
                    case 17:
                        text += "錬金ランク";
                        text += Util.formatWide(mag);
                        break;
                    case 18:
                        text += "所持金";
                        text += Util.formatWide(mag);
                        text += "Ｇ";
                        break;
                    case 19:
                        text += ActorRegistry.discoveryNames[def];
                        text += "を発見";
                        break;
                    case 20:
                        text += imageTags[def];
                        text += MapData.familyName(def);
                        text += "系の図鑑";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                    case 21:
                        text += "図鑑";
                        text += "×";
                        text += Util.formatWide(mag);
                        break;
                }
                // hp ends as the number of condition lines, which getItemCounter returns.
                int hp = item.hp;
                item.hp = hp + 1;
                item.names[hp] = text;
            }
            item.mp = 0;
            for (int ix = 0; ix < 3; ix++) {
                item.descriptions[ix] = "";
            }
            for (int ix = 0; ix < 3; ix++) {
                int type = item.res[ix];
                int arg1 = item.hit[ix];
                int arg2 = item.eva[ix];
                // Type 0 ends the item's reward list.
                if (type == 0) {
                    break;
                }
                String desc = "";
                switch (type) {
                    case 1:
                        desc += Util.formatWide(arg2);
                        desc += "Ｇ";
                        break;
                    case 2: {
                        int kind = BitUtil.categoryOf(arg1);
                        if (arg1 == BitUtil.makeId(90, 2)) {
                            desc += "<IE6>";
                        } else if (arg1 == BitUtil.makeId(90, 3)) {
                            desc += "<IE7>";
                        } else if (arg1 == BitUtil.makeId(90, 4)) {
                            desc += "<IE8>";
                        } else if (arg1 == BitUtil.makeId(90, 5)) {
                            desc += "<IE9>";
                        } else if (arg1 == BitUtil.makeId(90, 7)) {
                            desc += "<IE16>";
                        } else if (arg1 == BitUtil.makeId(90, 8)) {
                            desc += "<II43>";
                        } else if (arg1 == BitUtil.makeId(90, 9)) {
                            desc += "<II41>";
                        } else if (arg1 == BitUtil.makeId(90, 10)) {
                            desc += "<II42>";
                        } else {
                            int n2 = BitUtil.iconIndex(arg1);
                            if (n2 < 0) {
                                desc += iconTags[kind % 100];
                            } else {
                                desc += imageTags[n2];
                            }
                        }
                        desc += BitUtil.itemName(arg1);
                        if (arg2 > 1) {
                            desc += "×";
                            desc += Util.formatWide(arg2);
                        }
                        break;
                    }
                    case 3:
                        desc += "<II5>";
                        desc += "魔物のエサドリンク";
                        if (arg2 > 1) {
                            desc += "×";
                            desc += Util.formatWide(arg2);
                        }
                        break;
                    case 4:
                        desc += "<II7>";
                        desc += "キメラのつばさ";
                        if (arg2 > 1) {
                            desc += "×";
                            desc += Util.formatWide(arg2);
                        }
                        break;
                    case 5:
                        desc += imageTags[Character.highByte(arg1)];
                        desc += Character.nameById(arg1);
                        if (arg2 > 1) {
                            desc += "×";
                            desc += Util.formatWide(arg2);
                        }
                        break;
                }
                // mp ends as the number of reward lines, which getItemLength returns.
                int n = item.mp;
                item.mp = n + 1;
                item.descriptions[n] = desc;
            }
            // The same two-pass flavor split as loadSections: count the lines first, then fill an
            // array of exactly that size.
            item.rank = 0;
            int lineStart = 0;
            while (lineStart >= 0) {
                String[] out = new String[1];
                int[] next = new int[1];
                Util.nextLine(item.flavor, lineStart, out, next);
                lineStart = next[0];
                item.rank++;
            }
            item.skills = new String[item.rank];
            item.rank = 0;
            int lineStart2 = 0;
            while (lineStart2 >= 0) {
                String[] out2 = new String[1];
                int[] next2 = new int[1];
                Util.nextLine(item.flavor, lineStart2, out2, next2);
                String line = out2[0];
                lineStart2 = next2[0];
                item.skills[item.rank] = line;
                item.rank++;
            }
        }
        // Releases the stream once every item has been rendered.
        ByteStream.release();
    }

    /**
     * Compares PartyData.battleRank with the required value; on a shortfall, the figure shown
     * comes from RankTable.battlePointsToRank(required).
     */
    private static boolean requireCrystalCount(int required, IdText result) {
        boolean met3 = true;
        if (PartyData.battleRank >= required) {
            result.set(2, "<IE2>達成！");
        } else {
            String text = "あと" + Util.formatWide(RankTable.battlePointsToRank(required));
            result.set(1, text + "Ｐ");
            met3 = false;
        }
        return met3;
    }

    /**
     * Counts characters whose maxHp passes the comparison against value.
     */
    private static boolean requireSeriesCount(int value, int comparison, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.party[i].character.maxHp)) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.storage[i].character.maxHp)) {
                slotCount++;
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text + "体");
        }
        return met3;
    }

    /**
     * Matches characters by character.key() equal to speciesId; no comparison code is used.
     */
    private static boolean requireKindCount(int speciesId, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            if (ActorRegistry.party[i].character.key() == speciesId) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            if (ActorRegistry.storage[i].character.key() == speciesId) {
                slotCount++;
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text += "体");
        }
        return met3;
    }

    /**
     * index must be 0 to 3.
     */
    public static int getItemStateCount(int index) {
        return itemStateCounts[index];
    }

    /**
     * 2 when the condition was met and 1 when it was not, as copied from checkResult by
     * evaluateSection.
     */
    public static int getEntryValue(int section, int entry, int condition) {
        return entries[section][entry].spells[condition];
    }

    /**
     * Returns the second string of the record, the one read right after the name.
     */
    public static String getEntryDescription(int section, int entry) {
        return entries[section][entry].icon;
    }

    /**
     * Lists item indices with state 2 first, then 1, then 3, keeping file order within each state.
     * State 0 is skipped. Example: states [1, 0, 2, 3] give [2, 0, 3] and a count of 3, so
     * sortedItemCount can be below itemCount.
     */
    public static void sortItems() {
        int[] states = {2, 1, 3};
        int sortedIdx = 0;
        for (int state : states) {
            for (int i2 = 0; i2 < itemCount; i2++) {
                if (getItemState(i2) == state) {
                    sortedItemIndex[sortedIdx++] = i2;
                }
            }
        }
        sortedItemCount = sortedIdx;
    }

    /**
     * Compares PartyData.gold with required; the shortfall is shown as the difference, followed by
     * "Ｇ".
     */
    private static boolean requireGemCount(int required, IdText result) {
        boolean met3 = true;
        int gold = PartyData.gold;
        if (gold >= required) {
            result.set(2, "<IE2>達成！");
        } else {
            String text = "あと" + Util.formatWide(required - gold);
            result.set(1, text + "Ｇ");
            met3 = false;
        }
        return met3;
    }

    /**
     * Adds BitUtil.getCount and BitUtil.getStoredCount for the item and compares the total with
     * required.
     */
    private static boolean requireCoinCount(int itemId, int required, IdText result) {
        boolean met3 = true;
        int coinCount = BitUtil.getCount(itemId) + BitUtil.getStoredCount(itemId);
        if (coinCount >= required) {
            result.set(2, "<IE2>達成！");
        } else {
            String text = "あと" + Util.formatWide(required - coinCount);
            result.set(1, text + "個");
            met3 = false;
        }
        return met3;
    }

    /**
     * Values are 1 to 3 after evaluateSection; section entries never get 0.
     */
    public static int getEntryState(int section, int entry) {
        return entries[section][entry].exp;
    }

    public static String getEntryNote(int section, int entry) {
        return entries[section][entry].title;
    }

    public static String getEntryDetail(int section, int entry, int line) {
        return entries[section][entry].effects[line];
    }

    /**
     * Builds the seven category lists from entries of currentSection and from all items, using
     * only records in state 1 and both of their category slots. It is a two-pass counting build:
     * first count per category, then allocate, then fill. Every category value must be 0 to 6. It
     * runs after the status updates, and isInCategory depends on it.
     */
    public static void buildCategoryIndex() {
        if (categoryLists != null) {
            for (int i = 0; i < 7; i++) {
                categoryLists[i] = (int[])null;
            }
            categoryLists = (int[][])null;
        }
        categoryCounts = (int[])null;
        categoryCounts = new int[7];
        categoryLists = new int[7][];
        // A local copy that hides the field with the same name; both hold the same value here.
        int currentSection = StageData.currentSection;
        int eMax = entryCounts[currentSection];
        for (int j = 0; j < eMax; j++) {
            if (getEntryState(currentSection, j) == 1) {
                for (int p = 0; p < 2; p++) {
                    int equipChcCnt = getEntryCategory(currentSection, j, p);
                    // First pass: only counts, so each list can be allocated at its exact size.
                    categoryCounts[equipChcCnt]++;
                }
            }
        }
        int iMax = itemCount;
        for (int j = 0; j < iMax; j++) {
            if (getItemState(j) == 1) {
                for (int p = 0; p < 2; p++) {
                    int equipChcCnt = getItemSlot(j, p);
                    categoryCounts[equipChcCnt]++;
                }
            }
        }
        // Each list is allocated, and its counter is zeroed so the second pass can use it as a
        // write cursor. Once filled, the counters hold the sizes again.
        for (int i = 0; i < 7; i++) {
            categoryLists[i] = new int[categoryCounts[i]];
            categoryCounts[i] = 0;
        }
        eMax = entryCounts[currentSection];
        for (int j = 0; j < eMax; j++) {
            if (getEntryState(currentSection, j) == 1) {
                for (int p = 0; p < 2; p++) {
                    int equipChcCnt = getEntryCategory(currentSection, j, p);
                    // The stored value is the record's status id for this slot, while the slot's
                    // element byte chooses the list.
                    int chcCnt = entries[currentSection][j].statuses[p];
                    categoryLists[equipChcCnt][categoryCounts[equipChcCnt]] = chcCnt;
                    categoryCounts[equipChcCnt]++;
                }
            }
        }
        iMax = itemCount;
        for (int j = 0; j < iMax; j++) {
            if (getItemState(j) == 1) {
                for (int p = 0; p < 2; p++) {
                    int equipChcCnt = getItemSlot(j, p);
                    int chcCnt = items[j].statuses[p];
                    // Example: if two state-1 items both have category 4, their status ids land in
                    // categoryLists[4] at positions 0 and 1, in item order.
                    categoryLists[equipChcCnt][categoryCounts[equipChcCnt]] = chcCnt;
                    categoryCounts[equipChcCnt]++;
                }
            }
        }
    }

    /**
     * Compares PartyData.slotP with required; on a shortfall, the figure shown comes from
     * RankTable.alchemyPointsToRank(required).
     */
    private static boolean requireMedalCount(int required, IdText result) {
        boolean met3 = true;
        if (PartyData.slotP >= required) {
            result.set(2, "<IE2>達成！");
        } else {
            String text = "あと" + Util.formatWide(RankTable.alchemyPointsToRank(required));
            result.set(1, text + "Ｐ");
            met3 = false;
        }
        return met3;
    }

    /**
     * Counts characters with unitId in any of their four equipped slots.
     */
    private static boolean requireUnitCount(int unitId, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            Character monster = ActorRegistry.party[i].character;
            for (int s = 0; s < 4; s++) {
                if (monster.equipped[s].getIndex() == unitId) {
                    slotCount++;
                    // break counts a character at most once, even if the same id sits in several
                    // slots.
                    break;
                }
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            Character monster = ActorRegistry.storage[i].character;
            for (int s = 0; s < 4; s++) {
                if (monster.equipped[s].getIndex() == unitId) {
                    slotCount++;
                    break;
                }
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text += "体");
        }
        return met3;
    }

    /**
     * Returns rank, the number of flavor lines counted at load time.
     */
    public static int getItemValue(int index) {
        return items[index].rank;
    }

    public static int getItemId(int index) {
        return items[index].level;
    }

    public static String getItemName(int index) {
        return items[index].name;
    }

    public static String getItemDescription(int index) {
        return items[index].icon;
    }

    public static String getItemNote(int index) {
        return items[index].title;
    }

    public static String getItemHint(int index) {
        return items[index].subtitle;
    }

    /**
     * Returns hp, the number of rendered condition lines.
     */
    public static int getItemCounter(int index) {
        return items[index].hp;
    }

    /**
     * Returns mp, the number of rendered reward lines.
     */
    public static int getItemLength(int index) {
        return items[index].mp;
    }

    public static int getSortedItemIndex(int index) {
        return sortedItemIndex[index];
    }

    /**
     * 0 means the item is hidden; 1 to 3 follow the same meaning as section entries.
     */
    public static int getItemState(int index) {
        return items[index].exp;
    }

    public static int getSortedEntryIndex(int section, int index) {
        return sortedEntryIndex[section][index];
    }

    /**
     * Feeds each rendered reward line into a new RewardTally by type: gold, item, gems, medals or
     * extra. It returns what checkLimit reports. Types outside 1 to 5 add nothing. Only the first
     * mp rewards are read, so rewards after a type 0 are ignored.
     */
    public static int computeEntryValue(int section, int entry) {
        RewardTally tally = new RewardTally();
        tally.reset();
        for (int i = 0; i < entries[section][entry].mp; i++) {
            int type = entries[section][entry].res[i];
            int item = entries[section][entry].hit[i];
            int value = entries[section][entry].eva[i];
            switch (type) {
                default:
                    break;
                case 1:
                    tally.addGold(value);
                    break;
                case 2:
                    tally.addItem(item, value);
                    break;
                case 3:
                    tally.addGems(value);
                    break;
                case 4:
                    tally.addMedals(value);
                    break;
                case 5:
                    tally.addExtra(value);
                    break;
            }
        }
        return tally.checkLimit();
    }

    public static String getItemText(int index, int line) {
        return items[index].names[line];
    }

    /**
     * Reads two ints, minIndex and minCount, from 8 native bytes at slot 18. The item is shown
     * when its (index, count) pair is at least that pair, compared index first. Example with a
     * minimum of (3, 5): (4, 0) is shown, (3, 4) is hidden, (3, 5) is shown and (2, 9) is hidden.
     * It resets and releases the static ByteStream, so calling it in the middle of a load would
     * disturb that parse.
     */
    public static boolean isItemVisible(int index) {
        byte[] exd = Util.readNativeBytes(18, 8);
        ByteStream.setBuffer(exd);
        int minIndex = ByteStream.readInt();
        int minCount = ByteStream.readInt();
        ByteStream.release();
        int sec = items[index].index;
        int line = items[index].count;
        boolean ret = sec >= minIndex;
        if (sec == minIndex && line < minCount) {
            ret = false;
        }
        return ret;
    }

    /**
     * The item counterpart of computeEntryValue, with the same type mapping and checkLimit result.
     */
    public static int computeItemValue(int index) {
        RewardTally tally = new RewardTally();
        tally.reset();
        for (int i = 0; i < items[index].mp; i++) {
            int type = items[index].res[i];
            int item = items[index].hit[i];
            int value = items[index].eva[i];
            switch (type) {
                default:
                    break;
                case 1:
                    tally.addGold(value);
                    break;
                case 2:
                    tally.addItem(item, value);
                    break;
                case 3:
                    tally.addGems(value);
                    break;
                case 4:
                    tally.addMedals(value);
                    break;
                case 5:
                    tally.addExtra(value);
                    break;
            }
        }
        return tally.checkLimit();
    }

    public static String getItemDetail(int index, int line) {
        return items[index].effects[line];
    }

    public static int getItemValueAt(int index, int line) {
        return items[index].spells[line];
    }

    public static String getItemLine(int index, int line) {
        return items[index].descriptions[line];
    }

    public static String getItemWord(int index, int line) {
        return items[index].skills[line];
    }

    private static int getEntryCategory(int section, int entry, int slot) {
        return entries[section][entry].elements[slot];
    }

    /**
     * Returns 256 without changing anything if the new gold would exceed 9999999. Otherwise it
     * adds the amount and returns 0. Example: 9999990 gold plus 20 returns 256.
     */
    private static int reserveFunds(int amount) {
        int errCode = 0;
        if (PartyData.gold + amount > 9999999) {
            errCode = 256;
        }
        if (errCode == 0) {
            Util.addGold(amount);
        }
        return errCode;
    }

    private static int getItemSlot(int index, int slot) {
        return items[index].elements[slot];
    }

    public static int getEntryCount(int section, int entry) {
        return entries[section][entry].hp;
    }

    public static int getEntryCounter(int section, int entry) {
        return entries[section][entry].mp;
    }

    public static int getEntryLength(int section, int entry) {
        return entries[section][entry].rank;
    }

    public static String getEntryHint(int section, int entry) {
        return entries[section][entry].subtitle;
    }

    public static String getEntryWord(int section, int entry, int line) {
        return entries[section][entry].skills[line];
    }

    public static String getEntryName(int section, int index) {
        return entries[section][index].name;
    }

    public static int getSortedItemCount() {
        return sortedItemCount;
    }

    /**
     * Same ordering as sortItems within one section. Since evaluateSection never assigns state 0,
     * every entry lands in the list and sortedCounts matches entryCounts.
     */
    public static void sortSections(int section) {
        int[] states = {2, 1, 3};
        int sortedEIdx = 0;
        for (int state : states) {
            for (int i3 = 0; i3 < entryCounts[section]; i3++) {
                if (getEntryState(section, i3) == state) {
                    sortedEntryIndex[section][sortedEIdx++] = i3;
                }
            }
        }
        sortedCounts[section] = sortedEIdx;
    }

    /**
     * Met when ActorRegistry.discovered[resultId] is nonzero. Otherwise the text starts as a
     * placeholder and can become up to two lines, each with a requirement name and how many more
     * times it is needed. A requirement id below zero adds no line.
     */
    private static boolean requireNoPendingReward(int resultId, IdText result) {
        boolean met3 = true;
        if (ActorRegistry.discovered[resultId] != 0) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "？？？？？？？？？";
            short mem = ActorRegistry.discoveryReqIds[resultId][0];
            if (mem >= 0) {
                short req = ActorRegistry.discoveryReqCounts[resultId][0];
                int cur = PartyData.slotCounts[mem];
                // The current count is clamped to the requirement, so the remainder never goes
                // negative. Example: required 5 and current 7 give あと0回.
                if (cur > req) {
                    cur = req;
                }
                text = ActorRegistry.discoveryNames[mem] + "　あと";
                text += Util.formatWide(req - cur);
                text += "回";
            }
            // The second requirement is appended after a newline. If only the second id is set,
            // the text becomes the placeholder followed by that line.
            if ((mem = ActorRegistry.discoveryReqIds[resultId][1]) >= 0) {
                short req = ActorRegistry.discoveryReqCounts[resultId][1];
                int cur = PartyData.slotCounts[mem];
                if (cur > req) {
                    cur = req;
                }
                text += "\n";
                text += ActorRegistry.discoveryNames[mem];
                text += "　あと";
                text += Util.formatWide(req - cur);
                text += "回";
            }
            result.set(1, text);
            met3 = false;
        }
        return met3;
    }

    /**
     * Applies one reward line and passes on the helper's code. Type 1 adds gold (256 when over the
     * limit), type 2 adds an item (257 or 258), type 3 adds drinks (259), type 4 adds a counter
     * (260) and type 5 adds a unit (261). Success returns 0, except a successful type 5, which
     * returns 1. Other types change nothing and return 0. Type 5 passes the id, not the count.
     */
    public static int evaluateEntryEffect(int section, int entry, int slot) {
        int errCode = 0;
        int type = entries[section][entry].res[slot];
        int item = entries[section][entry].hit[slot];
        int count = entries[section][entry].eva[slot];
        switch (type) {
            case 1:
                errCode = reserveFunds(count);
                break;
            case 2:
                errCode = applyItemDelta(item, count);
                break;
            case 3:
                errCode = reserveGems(count);
                break;
            case 4:
                errCode = reservePoints(count);
                break;
            case 5:
                errCode = reserveSlots(item);
                break;
        }
        return errCode;
    }

    /**
     * The item version of evaluateEntryEffect, with the same type mapping and return codes.
     */
    public static int evaluateItemEffect(int index, int slot) {
        int errCode = 0;
        int type = items[index].res[slot];
        int item = items[index].hit[slot];
        int count = items[index].eva[slot];
        switch (type) {
            case 1:
                errCode = reserveFunds(count);
                break;
            case 2:
                errCode = applyItemDelta(item, count);
                break;
            case 3:
                errCode = reserveGems(count);
                break;
            case 4:
                errCode = reservePoints(count);
                break;
            case 5:
                errCode = reserveSlots(item);
                break;
        }
        return errCode;
    }

    /**
     * Compares the byte in ActorRegistry.bookCounts for actor with required and shows any
     * shortfall with "体".
     */
    private static boolean requireBudgetLimit(int actor, int required, IdText result) {
        boolean met3 = true;
        byte points = ActorRegistry.bookCounts[actor];
        if (points >= required) {
            result.set(2, "<IE2>達成！");
        } else {
            String text = "あと" + Util.formatWide(required - points);
            result.set(1, text + "体");
            met3 = false;
        }
        return met3;
    }

    /**
     * Counts characters whose maxMp passes the comparison.
     */
    private static boolean requireLevelCount(int value, int comparison, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.party[i].character.maxMp)) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.storage[i].character.maxMp)) {
                slotCount++;
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text += "体");
        }
        return met3;
    }

    /**
     * Counts characters whose attack passes the comparison.
     */
    private static boolean requireStatCount(int value, int comparison, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.party[i].character.attack)) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.storage[i].character.attack)) {
                slotCount++;
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text += "体");
        }
        return met3;
    }

    /**
     * Counts characters whose guard passes the comparison.
     */
    private static boolean requireBudgetCount(int value, int comparison, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.party[i].character.guard)) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.storage[i].character.guard)) {
                slotCount++;
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text += "体");
        }
        return met3;
    }

    /**
     * Adds the first eleven bookCounts entries and compares the total with required.
     */
    private static boolean requireTotalBudget(int required, IdText result) {
        boolean met3 = true;
        int totalBudget = 0;
        for (int k = 0; k < 11; k++) {
            totalBudget += ActorRegistry.bookCounts[k];
        }
        if (totalBudget >= required) {
            result.set(2, "<IE2>達成！");
        } else {
            String text = "あと" + Util.formatWide(required - totalBudget);
            result.set(1, text + "体");
            met3 = false;
        }
        return met3;
    }

    /**
     * Counts characters whose speed passes the comparison.
     */
    private static boolean requireRankCount(int value, int comparison, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.party[i].character.speed)) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.storage[i].character.speed)) {
                slotCount++;
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text += "体");
        }
        return met3;
    }

    /**
     * Counts characters whose fame passes the comparison.
     */
    private static boolean requireHintCount(int value, int comparison, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.party[i].character.fame)) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.storage[i].character.fame)) {
                slotCount++;
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text += "体");
        }
        return met3;
    }

    // comparison 1: equal, 2: actual value at least the threshold, 3: at most; anything else always matches
    private static boolean matchesComparison(int slotType, int comparison, int slotCount) {
        boolean match = true;
        switch (comparison) {
            default:
                break;
            case 1:
                if (slotType != slotCount) {
                    match = false;
                }
                break;
            case 2:
                // Example: with a threshold of 50, an actual value of 40 fails code 2 and passes
                // code 3.
                if (slotType > slotCount) {
                    match = false;
                }
                break;
            case 3:
                if (slotType < slotCount) {
                    match = false;
                }
                break;
        }
        return match;
    }

    /**
     * A character counts only if all six stats (maxHp, maxMp, attack, guard, speed and fame) pass
     * the same comparison against the same threshold.
     */
    private static boolean requireAllConditions(int type, int slot, int arg, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            Character monster = ActorRegistry.party[i].character;
            if (matchesComparison(type, slot, monster.maxHp) && matchesComparison(type, slot, monster.maxMp) && matchesComparison(type, slot, monster.attack) && matchesComparison(type, slot, monster.guard) && matchesComparison(type, slot, monster.speed) && matchesComparison(type, slot, monster.fame)) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            Character monster = ActorRegistry.storage[i].character;
            if (matchesComparison(type, slot, monster.maxHp) && matchesComparison(type, slot, monster.maxMp) && matchesComparison(type, slot, monster.attack) && matchesComparison(type, slot, monster.guard) && matchesComparison(type, slot, monster.speed) && matchesComparison(type, slot, monster.fame)) {
                slotCount++;
            }
        }
        if (slotCount >= arg) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(arg - slotCount);
            result.set(1, text += "体");
        }
        return met3;
    }

    /**
     * Counts characters whose grade passes the comparison.
     */
    private static boolean requireItemCount(int value, int comparison, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.party[i].character.grade)) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            if (matchesComparison(value, comparison, ActorRegistry.storage[i].character.grade)) {
                slotCount++;
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text += "体");
        }
        return met3;
    }

    /**
     * The compared value is MapData.getLayerValueD(kind) plus the character's generation.
     */
    private static boolean requireEntryDateCount(int value, int comparison, int required, IdText result) {
        boolean met3 = false;
        int slotCount = 0;
        for (int i = 0; i < ActorRegistry.partyCount; i++) {
            Character monster = ActorRegistry.party[i].character;
            int genM = monster.generation;
            if (matchesComparison(value, comparison, MapData.getLayerValueD(monster.kind) + genM)) {
                slotCount++;
            }
        }
        for (int i = 0; i < ActorRegistry.storageCount; i++) {
            Character monster = ActorRegistry.storage[i].character;
            int genM = monster.generation;
            if (matchesComparison(value, comparison, MapData.getLayerValueD(monster.kind) + genM)) {
                slotCount++;
            }
        }
        if (slotCount >= required) {
            result.set(2, "<IE2>達成！");
            met3 = true;
        } else {
            String text = "あと" + Util.formatWide(required - slotCount);
            result.set(1, text += "体");
        }
        return met3;
    }

    /**
     * Linear search of one category list filled by buildCategoryIndex; categoryCounts is allocated
     * only there, so that method must run first.
     */
    public static boolean isInCategory(int category, int value) {
        boolean found = false;
        int cMax = categoryCounts[category];
        for (int i = 0; i < cMax; i++) {
            if (value == categoryLists[category][i]) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns 261 only when party and storage are both at their limits, from slot values 0 and 2.
     * Otherwise it adds a unit built from the high and low bytes of the parameter and returns 1.
     */
    private static int reserveSlots(int parameter) {
        int errCode = 0;
        if (ActorRegistry.partyCount >= PartyData.getSlotValue(0) && ActorRegistry.storageCount >= PartyData.getSlotValue(2)) {
            errCode = 261;
        }
        if (errCode == 0) {
            Util.addNewUnit(Character.highByte(parameter), Character.lowByte(parameter));
            errCode = 1;
        }
        return errCode;
    }

    /**
     * Checks PartyData.drinkCount plus amount against 9999, returning 259 when it is over, and
     * adds drinks through GameHelper otherwise.
     */
    private static int reserveGems(int amount) {
        int errCode = 0;
        if (PartyData.drinkCount + amount > 9999) {
            errCode = 259;
        }
        if (errCode == 0) {
            GameHelper.addDrinks(amount);
        }
        return errCode;
    }

    /**
     * Checks counter 0 plus amount against 9999, returning 260 when it is over, and adds through
     * Util.addCounter otherwise.
     */
    private static int reservePoints(int amount) {
        int errCode = 0;
        if (ActorRegistry.counters.getValue(0) + amount > 9999) {
            errCode = 260;
        }
        if (errCode == 0) {
            Util.addCounter(amount);
        }
        return errCode;
    }

    /**
     * Adds value of an item, checking limits first. If the item maps to a map tile, only the part
     * that exceeds that tile's spare room is checked. Category 30 items not yet held fail with 258
     * when BitUtil.kindCount reaches slot value 3. Other cases fail with 257 when the overflow
     * plus held and stored counts passes 999. On success, tile-linked items queue the full value
     * through EventQueue, and other items are added directly.
     */
    private static int applyItemDelta(int item, int value) {
        int errCode = 0;
        boolean checkLimits = true;
        int overflow = value;
        int value2 = MapData.findTileIndex(BitUtil.categoryOf(item), BitUtil.getLow(item));
        if (value2 != 65535) {
            int field = BitUtil.categoryOf(value2);
            int floor = BitUtil.getLow(value2);
            int bb = MapData.getItemCount(field, floor);
            // Spare room is the edge value for that field and floor minus the amount already
            // recorded in tableA.
            int room = MapData.getEdgeValue(field, floor, bb) - ActorRegistry.tableA.getValue(field, floor);
            // everything fits in the linked storage, so no limit applies
            if (value - room <= 0) {
                checkLimits = false;
            } else {
                // Example: value 10 with room 4 leaves an overflow of 6; with 990 held and 5
                // stored, 6 + 995 = 1001 exceeds 999 and returns 257.
                overflow = value - room;
            }
        }
        if (checkLimits) {
            if (BitUtil.categoryOf(item) == 30) {
                // A category 30 item that is not held yet is limited by kind count instead of
                // quantity, and the 999 test is skipped.
                if (BitUtil.getCount(item) == 0) {
                    if (BitUtil.kindCount() >= PartyData.getSlotValue(3)) {
                        errCode = 258;
                    }
                } else if (overflow + (BitUtil.getCount(item) + BitUtil.getStoredCount(item)) > 999) {
                    errCode = 257;
                }
            } else if (overflow + (BitUtil.getCount(item) + BitUtil.getStoredCount(item)) > 999) {
                errCode = 257;
            }
        }
        if (errCode == 0) {
            // The tile lookup runs again to decide where the whole value goes.
            value2 = MapData.findTileIndex(BitUtil.categoryOf(item), BitUtil.getLow(item));
            if (value2 != 65535) {
                int field = BitUtil.categoryOf(value2);
                int floor = BitUtil.getLow(value2);
                EventQueue.enqueue(field, floor, value);
            } else {
                BitUtil.addCount(item, value);
            }
            errCode = 0;
        }
        return errCode;
    }
}
