package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import app.game.HttpRequestTask;
import java.util.List;

/**
 * Static state machine. Each request method sends in step 0, then in step 1 polls handleResponse
 * until it returns 2 and moves on with runState.
 */
final class SceneLoader {
    private static int nextState;
    private static boolean checksumValid;
    private static String lastText;
    private static int lastValue;
    private static int lastCode;
    private static String lastLabel;
    static int itemCount;
    static List itemList;
    static String itemLabel;
    static int itemValue;
    private static int saveVersion;
    /**
     * Reply of the last getsaveblock that passed verification, reused instead of asking again.
     */
    private static byte[] cachedSaveBlock;
    public static int currentIndex;
    private static boolean legacySave;
    private static int scene_save_flag;
    public static int blockFlag;
    private static HttpRequestTask response;
    private static int requestCode;
    /**
     * Sub-step of the current state: 0 sends, 1 waits for the reply.
     */
    private static int step;
    /**
     * Appended as they are to the syncPartyData query; each is empty by default.
     */
    private static String[] extraParams = {"", "", ""};
    public static short[] shortValues = new short[2];
    public static String[] messages = null;

    // writes the departure record of the current entry into the first free record slot
    private static void saveTitleResponse() {
        if (/*current*/ step == 0) {
            // record slots, per-slot record sizes and the record being written
            byte[] header = new byte[29];
            byte[] sizeList = new byte[58];
            byte[] dataBlock = new byte[411];

            int[] indices = PartyData.typeTable[0];
            // read the stored date and time into the head of the record
            GameUtil.readBlock(dataBlock, 0x12, 8);

            // copy the current record table out of the save data
            ByteUtils.copy(header, 0, GameData.saveData, 0, 29);
            ByteUtils.copy(sizeList, 0, GameData.saveData, 29, 58);

            int i = 0;
            while (i < 29) {
                QuestEntry character = GameData.characters[AreaState.currentIndex];
                if (header[i] == 0) {
                    if (character.registeredSlot != -1) {
                        // first party slot accepted by the entry, 0 if none
                        int selectedIndex = 0;
                        int j = 0;
                        while (j < AreaState.pickCount) {
                            // selectedIndex stays 0 both when member 0 matches and when none does.
                            if (AreaState.load(GameData.partyMembers[indices[j]].source)) {
                                selectedIndex = j;
                                break;
                            }
                            j++;
                        }
                        // update persistent per-character slot record
                        GameUtil.writeShort(GameData.slotBuffer, i * 7 + 0, character.agility);
                        GameUtil.writeShort(GameData.slotBuffer, i * 7 + 2, character.intellect);
                        GameUtil.writeShort(GameData.slotBuffer, i * 7 + 4, character.luck);
                        // party slot index
                        GameUtil.writeByte(GameData.slotBuffer, i * 7 + 6, selectedIndex);

                        GameData.setFlag(39);
                        header[i] = 5;
                    } else {
                        // sync the stored slot record with the entry where it changed
                        short itemType = ByteUtils.readShort(GameData.slotBuffer, i * 7 + 0);
                        short gold = ByteUtils.readShort(GameData.slotBuffer, i * 7 + 2);
                        short partySlot = ByteUtils.readShort(GameData.slotBuffer, i * 7 + 4);

                        boolean changed = false;
                        if (itemType != character.agility) {
                            GameUtil.writeShort(GameData.slotBuffer, i * 7 + 0, character.agility);
                            changed = true;
                        }
                        if (gold != character.intellect) {
                            GameUtil.writeShort(GameData.slotBuffer, i * 7 + 2, character.intellect);
                            changed = true;
                        }

                        // luck is replaced by this area's kill count before the stored value is
                        // compared.
                        character.luck = (short) AreaState.killCounts[AreaState.currentIndex];
                        if (partySlot != character.luck) {
                            GameUtil.writeShort(GameData.slotBuffer, i * 7 + 4, character.luck);
                            changed = true;
                        }

                        if (changed) {
                            GameData.setFlag(39);
                        }
                        header[i] = 2;
                    }

                    // read the stored date and time
                    int eventTime = ByteUtils.readInt(dataBlock, 0);
                    int slotExtra = ByteUtils.readInt(dataBlock, 4);

                    // The stored time is in hhmm form, so 1345 gives 13 hours and 45 minutes.
                    int hours = slotExtra / 100;
                    int minutes = slotExtra % 100;

                    if (PartyData.slotE == PartyData.getSlotValue(1)) {
                        PartyData.slotG = GameUtil.compose24Hr(eventTime, slotExtra);
                    }

                    // advance in-game date/time then write scene block
                    int totalDays = GameUtil.computeDay(eventTime / 10000, eventTime / 100 % 100, eventTime % 100);
                    int totalMinutes = hours * 60 + minutes;

                    int durationMinutes;
                    if (character.duration != 0) {
                        durationMinutes = character.duration;
                    } else {
                        durationMinutes = GameData.areaTravelTimes[AreaState.selectedChar];
                    }
                    // Page 1 halves the travel time and page 2 makes it zero. Both happen before
                    // the current time is added.
                    if (AreaState.pageIndex == 1) {
                        durationMinutes /= 2;
                        GameUtil.setMode(-1);
                    } else if (AreaState.pageIndex == 2) {
                        GameUtil.setMode(-2);
                        durationMinutes = 0;
                    }
                    durationMinutes += totalMinutes;
                    // Whole days carry into the day count and the rest stays as minutes of the
                    // day. For 13:45 (825 minutes) plus a 700-minute trip, 1525 gives one more day
                    // and 85 minutes.
                    totalDays += durationMinutes / 1440;
                    durationMinutes = durationMinutes % 1440;

                    // The record holds a day count and minutes of the day, not the date and hhmm
                    // form read into the head of the block.
                    GameUtil.writeInt(dataBlock, 0, totalDays);
                    GameUtil.writeInt(dataBlock, 4, durationMinutes);
                    GameUtil.writeInt(dataBlock, 8, character.id);
                    GameUtil.writeInt(dataBlock, 12, character.teamId);
                    GameUtil.writeInt(dataBlock, 16, character.param);
                    GameUtil.writeByte(dataBlock, 20, character.attr);
                    GameUtil.writeShort(dataBlock, 21, character.button_id);
                    GameUtil.writeShort(dataBlock, 23, character.max_distance);
                    GameUtil.writeByte(dataBlock, 25, AreaState.pickCount);

                    // write the selected party entries and release them from the party table
                    int writePos = 26;
                    for (int t = 0; t < AreaState.pickCount; t++) {
                        int partyIndex = PartyData.typeTable[0][t];
                        GameData.partyMembers[partyIndex].index = 1;
                        GameData.partyMembers[partyIndex].repeatCount = AreaState.pendingCount;
                        GameUtil.writeByte(dataBlock, writePos++, partyIndex);
                        GameUtil.writeByte(dataBlock, writePos++, PartyData.colorTable[0][t]);
                        // mark entry as consumed
                        PartyData.typeTable[0][t] = 255;
                        PartyData.colorTable[0][t] = 255;
                        SystemUtil.setFlagFromIndexA(partyIndex);
                    }

                    // write area id, entry level and the length-prefixed name padded to 18 bytes
                    GameUtil.writeByte(dataBlock, writePos++, AreaState.selectedChar);
                    GameUtil.writeShort(dataBlock, writePos, character.level);
                    writePos += 2;

                    // Names longer than 18 bytes are cut to 18 and shorter ones are padded with
                    // zeros.
                    byte[] nameBytes = SystemUtil.decodeSjis(character.description);
                    int nameLen = SystemUtil.decodeSjis(character.description).length;
                    GameUtil.writeByte(dataBlock, writePos++, SystemUtil.decodeSjis(character.description).length);
                    for (int k = 0; k < 18; k++) {
                        if (k < nameLen) {
                            GameUtil.writeByte(dataBlock, writePos++, nameBytes[k]);
                        } else {
                            GameUtil.writeByte(dataBlock, writePos++, 0);
                        }
                    }
                    GameUtil.writeShort(dataBlock, writePos, character.weight);
                    // store the record length for this slot
                    GameUtil.writeShort(sizeList, i * 2, writePos + 2);

                    AreaState.pendingCount++;
                    // When slotE covers the cost, all of it is taken through setEventA. Otherwise
                    // slotE is taken in full and the rest through setEventB, so 30 against 50
                    // gives -30 and -20.
                    if (PartyData.slotE >= AreaState.requiredPower) {
                        GameUtil.setEventA(-AreaState.requiredPower);
                    } else {
                        int diff = AreaState.requiredPower - PartyData.slotE;
                        GameUtil.setEventA(-1 * PartyData.slotE);
                        GameUtil.setEventB(-1 * diff);
                    }

                    // commit buffers back into the save data and mark dependent flags
                    ByteUtils.copy(GameData.saveData, 87 + i * 411, dataBlock, 0, 411);
                    ByteUtils.copy(GameData.saveData, 29, sizeList, 0, 58);
                    ByteUtils.copy(GameData.saveData, 0, header, 0, 29);

                    // The high bit marks the level here. requestAreaQuestInfo masks it off with
                    // 0x7f.
                    GameData.flagTable[AreaState.selectedChar][character.level] |= 0x80;

                    if (GameData.pendingActions[AreaState.selectedChar] >= 0) {
                        GameData.setFlag(GameData.pendingActions[AreaState.selectedChar]);
                    }
                    GameData.setFlag(37);
                    SystemUtil.setFlagFromIndexC(i);
                    GameData.setFlag(35);
                    // Only the first free slot is written. When all 29 are in use nothing is
                    // stored and the state still moves on.
                    break;
                } else {
                    i++;
                }
            }
            runState(/*next*/ 0);
        }
    }

    private static void requestAreaQuestInfo() {
        int i = AreaState.selectedChar;
        int statusA;
        if (/*current*/ step == 0) {
            int partySlotsUsed = GameData.firstIndex - 1;
            String url_scene_save_cm = "uid=" + SystemUtil.getDeviceKey() + "&osver=" + SystemUtil.getOsVersion() + "&modelid=" + SystemUtil.getDeviceModel() + "&binid=" + SystemUtil.getSecondaryKey() + "&appver=" + SystemUtil.getSessionId() + "&gp=1" + SystemUtil.buildStatsQuery();
            String draft = url_scene_save_cm + "&aid=";
            String x = draft + i;

            String str_spell_url = "" + "&pid=";
            String str_item_url = "" + "&seed=";
            String str1 = "" + "&judgeid=";
            String tgtScene = "" + "&retry=";
            int sceneHeadToSave = 0;
            while (sceneHeadToSave < partySlotsUsed) {
                QuestEntry character = GameData.characters[sceneHeadToSave];
                // Only the low seven bits count, so the 0x80 mark set in saveTitleResponse is
                // ignored.
                int typeElem = (GameData.flagTable[i][character.level] & 0x7f) == 1 ? 1 : 0;

                String strTmp = str_spell_url;
                str_spell_url = strTmp + (int) character.level;
                str_spell_url = str_spell_url + ",";
                String strTmp2 = str_item_url;
                str_item_url = strTmp2 + character.id;

                str_item_url = str_item_url + ",";
                String strTmp3 = str1;
                str1 = strTmp3 + (int) character.magicPower;
                str1 = str1 + ",";
                String strTmp4 = tgtScene;
                tgtScene = strTmp4 + typeElem;
                tgtScene = tgtScene + ",";
                sceneHeadToSave++;
            }
            // the last entry is appended without a trailing comma
            QuestEntry lastChar = GameData.characters[sceneHeadToSave];
            int statusB = (GameData.flagTable[i][lastChar.level] & 0x7f) == 1 ? 1 : 0;
            statusA = statusB;
            String strTmp = str_spell_url;
            str_spell_url = strTmp + (int) lastChar.level;
            String strTmp2 = str_item_url;
            str_item_url = strTmp2 + lastChar.id;
            String strTmp3 = str1;
            str1 = strTmp3 + (int) lastChar.magicPower;
            String strTmp4 = tgtScene;
            tgtScene = strTmp4 + statusA;
            x = x + str_spell_url;
            x = x + str_item_url;
            x = x + str1;
            x = x + tgtScene;
            sendRequest("getareaquestinfo", SystemUtil.encodeUtf8(x));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                byte[] resp = response.getResponse();
                GameData.questData[AreaState.selectedChar].areaInfo = resp;
                parseSlotNames(resp);
                // When bosses are present, state 11 fetches their info, and the area is marked
                // loaded only once that reply arrives.
                if (GameData.bossCount > 0) {
                    runState(11);
                } else {
                    GameData.questData[i].loaded = true;
                    GameData.pairTable.update();
                    runState(/*next*/ 36);
                }
            }
        }
    }

    private static void requestBossQuestInfo() {
        int i = 0;
        if (step == 0) {
            String url_scene_save_cm = "uid=" + SystemUtil.getDeviceKey() + "&osver=" + SystemUtil.getOsVersion() + "&modelid=" + SystemUtil.getDeviceModel() + "&binid=" + SystemUtil.getSecondaryKey() + "&appver=" + SystemUtil.getSessionId() + "&gp=1" + SystemUtil.buildStatsQuery();
            String url_scene_save = url_scene_save_cm + "&aid=";
            String url_scene_save2 = url_scene_save + AreaState.selectedChar;
            String str_spell_url = url_scene_save2 + "&pid=";
            for (int i2 = 0; i2 < GameData.bossCount; i2++) {
                // Boss entries follow the party entries, starting at firstIndex. Commas go only
                // between items, so a bossCount of 0 sends empty lists.
                str_spell_url = str_spell_url + (int) GameData.characters[GameData.firstIndex + i2].level;
                if (i2 + 1 != GameData.bossCount) {
                    str_spell_url = str_spell_url + ",";
                }
            }
            String str_spell_url2 = str_spell_url + "&bossteamid=";
            while (i < GameData.bossCount) {
                str_spell_url2 = str_spell_url2 + GameData.characters[GameData.firstIndex + i].teamId;
                if (i + 1 != GameData.bossCount) {
                    str_spell_url2 = str_spell_url2 + ",";
                }
                i++;
            }
            sendRequest("getbossquestinfo", SystemUtil.encodeUtf8(str_spell_url2));
            step++;
        } else if (step == 1 && handleResponse() == 2) {
            int i3 = AreaState.selectedChar;
            byte[] resp = response.getResponse();
            parseSlotStats(resp);
            GameData.questData[i3].bossInfo = resp;
            GameData.questData[i3].loaded = true;
            GameData.pairTable.update();
            runState(/*next*/ 36);
        }
    }

    private static void requestQuestStatus() {
        int i = 0;
        if (/*current*/ step == 0) {
            String url_scene_save_cm = "uid=" + SystemUtil.getDeviceKey() + "&osver=" + SystemUtil.getOsVersion() + "&modelid=" + SystemUtil.getDeviceModel() + "&binid=" + SystemUtil.getSecondaryKey() + "&appver=" + SystemUtil.getSessionId() + "&gp=1" + SystemUtil.buildStatsQuery();
            String url_scene_save_aid_qstate = "" + "&aid=";
            String url_scene_save_qt = "" + "&areaattainment=";
            int target = 0;
            for (int i2 = 0; i2 < GameData.areaCount; i2++) {
                if (GameData.areaFlags[i2] != 0) {
                    target++;
                }
                if ((GameData.areaBits & (1 << i2)) != 0) {
                    target++;
                }
            }
            int current = 0;
            while (i < GameData.areaCount) {
                if (GameData.areaFlags[i] != 0 || (GameData.areaBits & (1 << i)) != 0) {
                    current++;
                    url_scene_save_aid_qstate += i;
                    url_scene_save_qt += PartyData.slotCounts[i];
                    if (current == target) {
                        break;
                    }
                    url_scene_save_aid_qstate += ",";
                    url_scene_save_qt += ",";
                }
                i++;
            }
            // Areas 20, 21 and 22 are each added with a leading comma while no event is running.
            if (!EventFlags.isRunning()) {
                url_scene_save_aid_qstate += ",";
                url_scene_save_qt += ",";
                url_scene_save_aid_qstate += "20";
                url_scene_save_qt += PartyData.slotCounts[20];
            }
            if (!EventFlags.isRunning()) {
                url_scene_save_aid_qstate += ",";
                url_scene_save_qt += ",";
                url_scene_save_aid_qstate += "21";
                url_scene_save_qt += PartyData.slotCounts[21];
            }
            if (!EventFlags.isRunning()) {
                url_scene_save_aid_qstate += ",";
                url_scene_save_qt += ",";
                url_scene_save_aid_qstate += "22";
                url_scene_save_qt += PartyData.slotCounts[22];
            }
            String url_scene_save_cm2 = url_scene_save_cm + url_scene_save_aid_qstate;
            sendRequest("getquestnum", SystemUtil.encodeUtf8((url_scene_save_cm2 + url_scene_save_qt + "&hr=") + PartyData.slotK));
            step++;
        } else if (step == 1) {
            if (handleResponse() == 2) {
                byte[] resp = response.getResponse();
                byte[] data = new byte[8];
                int[][] spare_fields = new int[GameData.areaCount][4];
                // Bytes 3 to 10 carry the server date and time ints that are used after the area
                // data.
                ByteUtils.copy(data, 0, resp, 3, 8);
                // each area holds four counts followed by that many two-byte entries
                int scene_slot_bits = 12;
                for (int i2 = 0; i2 < GameData.areaCount; i2++) {
                    if (GameData.areaFlags[i2] != 0 || (GameData.areaBits & (1 << i2)) != 0) {
                        spare_fields[i2][0] = ByteUtils.readByte(resp, ++scene_slot_bits);
                        spare_fields[i2][1] = ByteUtils.readByte(resp, ++scene_slot_bits);
                        spare_fields[i2][2] = ByteUtils.readByte(resp, ++scene_slot_bits);
                        spare_fields[i2][3] = ByteUtils.readByte(resp, ++scene_slot_bits);
                        // After the four counts come one more byte and then two bytes per counted
                        // entry. Counts 1, 0, 2, 0 at bytes 13 to 16 move the next read to byte
                        // 24.
                        scene_slot_bits = scene_slot_bits + 1 + (spare_fields[i2][0] * 2) + (spare_fields[i2][1] * 2) + (spare_fields[i2][2] * 2) + (spare_fields[i2][3] * 2);
                        // Request code 17 refreshes the counts without marking areas changed.
                        // Otherwise a change in the third or fourth count marks the area.
                        if (requestCode != 17 && (spare_fields[i2][2] != AreaState.stats[i2][2] || spare_fields[i2][3] != AreaState.stats[i2][3])) {
                            GameData.markChanged(i2);
                        }
                        AreaState.stats[i2][0] = spare_fields[i2][0];
                        AreaState.stats[i2][1] = spare_fields[i2][1];
                        AreaState.stats[i2][2] = spare_fields[i2][2];
                        AreaState.stats[i2][3] = spare_fields[i2][3];
                    }
                }
                // Areas 20, 21 and 22 must be read in the same order and under the same event
                // check as they were added to the request.
                if (!EventFlags.isRunning()) {
                    byte b1 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b2 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b3 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b4 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    scene_slot_bits = scene_slot_bits + 1 + (b1 * 2) + (b2 * 2) + (b3 * 2) + (b4 * 2);
                    if (requestCode != 17 && (b3 != AreaState.stats[20][2] || b4 != AreaState.stats[20][3])) {
                        GameData.markChanged(20);
                    }
                    AreaState.stats[20][0] = b1;
                    AreaState.stats[20][1] = b2;
                    AreaState.stats[20][2] = b3;
                    AreaState.stats[20][3] = b4;
                }
                if (!EventFlags.isRunning()) {
                    byte b1 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b2 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b3 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b4 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    scene_slot_bits = scene_slot_bits + 1 + (b1 * 2) + (b2 * 2) + (b3 * 2) + (b4 * 2);
                    if (requestCode != 17 && (b3 != AreaState.stats[21][2] || b4 != AreaState.stats[21][3])) {
                        GameData.markChanged(21);
                    }
                    AreaState.stats[21][0] = b1;
                    AreaState.stats[21][1] = b2;
                    AreaState.stats[21][2] = b3;
                    AreaState.stats[21][3] = b4;
                }
                // Area 22 is the last block, so the offset is not moved past its entries.
                if (!EventFlags.isRunning()) {
                    byte b1 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b2 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b3 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    byte b4 = ByteUtils.readByte(resp, ++scene_slot_bits);
                    if (requestCode != 17 && (b3 != AreaState.stats[22][2] || b4 != AreaState.stats[22][3])) {
                        GameData.markChanged(22);
                    }
                    AreaState.stats[22][0] = b1;
                    AreaState.stats[22][1] = b2;
                    AreaState.stats[22][2] = b3;
                    AreaState.stats[22][3] = b4;
                }

                GameUtil.setServerTime(data);
                checksumValid = shouldUpdate(data);
                GameData.setChannel(ByteUtils.readInt(data, 0));
                // When currentIndex is 2, while syncing, or before nextCheck, the state returns to
                // 0 instead of going to 160.
                if (currentIndex == 2 || GameData.isSyncing() || GameUtil.compose24Hr(ByteUtils.readInt(data, 0), ByteUtils.readInt(data, 4)) - GameData.nextCheck < 0) {
                    runState(/*next*/ 0);
                    return;
                }
                // The next check is built from the following date value with 500 as the time part.
                GameData.nextCheck = GameUtil.compose24Hr(ByteUtils.readInt(data, 0) + 1, 500);
                runState(160);
            }
        }
    }

    private static void syncPartyData() {
        if (/*current*/ step == 0) {
            GameUtil.prepareSync();
            if (GameUtil.isSyncReady()) {
                // Code 168 releases all 29 party callbacks before the sync. Step 0 repeats until
                // isSyncReady.
                if (requestCode == 168) {
                    for (int i = 0; i < 29; i++) {
                        if (GameData.partyMembers[i] != null && GameData.partyMembers[i].callback != null) {
                            GameData.partyMembers[i].callback.release();
                            GameData.partyMembers[i].callback = null;
                        }
                    }
                }
                step++;
            }
        } else if (step == 1) {
            String url_scene_save_cm = "uid=" + SystemUtil.getDeviceKey() + "&osver=" + SystemUtil.getOsVersion() + "&modelid=" + SystemUtil.getDeviceModel() + "&binid=" + SystemUtil.getSecondaryKey() + "&appver=" + SystemUtil.getSessionId() + "&gp=1" + SystemUtil.buildStatsQuery();
            String url_scene_save = url_scene_save_cm + extraParams[0];
            String url_scene_save2 = url_scene_save + extraParams[1];
            byte[] resp = SystemUtil.buildSizeRequest(url_scene_save2 + extraParams[2]);
            // The entry count is the unsigned byte at offset 3, and spriteArr needs at least that
            // many members.
            short charId = ByteUtils.readUnsignedByte(resp, 3);
            if (requestCode == 8 || requestCode == 168) {
                Monster[] spriteArr = requestCode == 168 ? TeamView.itemList.members : GameData.partyMembers;
                for (int i2 = 0; i2 < charId; i2++) {
                    byte[] r = extractEntry(resp, i2);
                    if (r == null) {
                        runState(/*next*/ 0);
                        return;
                    }
                    // The old callback is released before it is replaced. A failed extract or
                    // parse goes to state 0 and leaves the later entries as they were.
                    if (spriteArr[i2].callback != null) {
                        spriteArr[i2].callback.release();
                        spriteArr[i2].callback = null;
                    }
                    spriteArr[i2].callback = GameUtil.parseMember(r);
                    if (spriteArr[i2].callback == null) {
                        runState(/*next*/ 0);
                        return;
                    }
                }
                if (requestCode == 168) {
                    runState(166);
                    return;
                } else if (currentIndex == 2) {
                    runState(17);
                    return;

                } else {
                    runState(/*next*/ 0);
                    return;
                }
            } else if (requestCode != 36 && requestCode != 30) {
                return;
            } else {
                PairTable table = GameData.pairTable;
                for (int i3 = 0; i3 < charId; i3++) {
                    if (extractEntry(resp, i3) == null) {
                        runState(/*next*/ 0);
                        return;
                    } else {
                        ByteUtils.readInt(resp, (i3 * 4) + 4 + 4);
                        ByteUtils.readInt(resp, (i3 * 4) + 4);
                    }
                }
                GameData.pairTable.reset();
                if (requestCode == 30) {
                    if (MonsterView.activeTask != null) {
                        MonsterView.activeTask.release();
                        MonsterView.activeTask = null;
                    }
                    PairTable table2 = GameData.pairTable;
                    byte[] r3 = SystemUtil.loadMonsterImage(1, MonsterView.selectedMonster, MonsterView.selectedStep);
                    if (r3 == null) {
                        runState(/*next*/ 0);
                        return;
                    }
                    MonsterView.activeTask = GameUtil.parseMember(r3);
                    Dialog.show(491, false);
                } else {
                    AreaState.reloadPortraits();
                    // Code 36 goes to 17 when the selected area's third or fourth count differs
                    // from statusA or statusB, except when currentIndex is 210.
                    if (currentIndex != 210 && (GameData.statusA != AreaState.stats[AreaState.selectedChar][2] || GameData.statusB != AreaState.stats[AreaState.selectedChar][3])) {
                        runState(17);
                        return;
                    }
                }
                runState(/*next*/ 0);
                return;
            }
        }
    }

    private static void uploadSaveBlock() {
        if (/*current*/ step == 0) {
            // A held quest or visit runs state 16 or 220 first, and nextState keeps the request
            // code to return to.
            if (GameData.holdQuest) {
                nextState = requestCode;
                runState(16);
            } else if (GameData.holdVisit) {
                nextState = requestCode;
                runState(220);
            } else {
                // While syncing nothing is sent: resetSync is called, and step 1 then accepts
                // isSyncing in place of a reply.
                if (GameData.isSyncing()) {
                    GameData.resetSync();
                } else {
                    String url_scene_save_cm = "uid=" + SystemUtil.getDeviceKey() + "&osver=" + SystemUtil.getOsVersion() + "&modelid=" + SystemUtil.getDeviceModel() + "&binid=" + SystemUtil.getSecondaryKey() + "&appver=" + SystemUtil.getSessionId() + "&gp=1" + SystemUtil.buildStatsQuery();
                    String url_scene_save2 = url_scene_save_cm + "&block=";
                    String url_scene_save22 = url_scene_save2 + buildBinaryQuery();
                    String url_scene_save = url_scene_save22 + "&flag=";
                    String url_scene_save3 = url_scene_save + scene_save_flag;
                    String tgtScene = url_scene_save3 + "&flag2=";
                    sendRequest("setsaveblock", SystemUtil.encodeUtf8(tgtScene + blockFlag));
                }
                step++;
            }
        } else if (step == 1 && (GameData.isSyncing() || handleResponse() == 2)) {
            // blockFlag is sent as flag2 and cleared only after the upload is answered.
            blockFlag = 0;
            GameData.sceneReady = true;
            GameData.finishLoad();
            byte[] scene_save_flags = new byte[4];
            // Writes 28 at block offset 4. loadSaveBlock treats save versions below 28 as legacy.
            GameUtil.writeInt(scene_save_flags, 0, 28);
            GameUtil.writeBlock(scene_save_flags, 4, 4);
            if (currentIndex == 61) {
                MonsterView.dialogOpen = false;
                Dialog.clear();
                Dialog.enqueue(449, 451, 0);
            } else if (currentIndex == 130) {
                Dialog.clear();
                Dialog.enqueue(454, 453, 0);
                GameData.setPhase(-1);
                MtxLauncher.sendCommand(SystemUtil.getContentsUrl());
            } else if (currentIndex == 115) {
                GameUtil.setValue(37, 0);
                GameData.skipIntro = true;
            }
            if (currentIndex == 60) {
                runState(161);
            } else if (currentIndex == 237) {
                runState(161);
            } else if (currentIndex == 54) {
                switch (GameData.sceneRef.kind) {
                    case 0:
                        runState(/*next*/ 0);
                        break;
                    case 1:
                        runState(501);
                        break;
                    case 2:
                        runState(504);
                        break;
                }
            } else if (currentIndex == 63) {
                switch (GameData.sceneRef.kind) {
                    case 0:
                        byte[] time_bytes = new byte[4];
                        // Offset 18 is the same stored date that saveTitleResponse reads at 0x12.
                        GameUtil.readBlock(time_bytes, 18, 4);

                        PartyData.advanceSlot(ByteUtils.readInt(time_bytes, 0));
                        runState(/*next*/ 161);
                        break;
                    case 1:
                        runState(/*next*/ 501);
                        break;
                    case 2:
                        runState(/*next*/ 504);
                        break;
                }
            } else {
                runState(/*next*/ 0);
            }
        }
    }

    private static void sendRevivalEnd() {
        if (/*current*/ step == 0) {
            if (GameData.isSyncing()) {
                GameData.resetSync();
            } else {
                String url_scene_save_cm = "uid=" + SystemUtil.getDeviceKey() + "&osver=" + SystemUtil.getOsVersion() + "&modelid=" + SystemUtil.getDeviceModel() + "&binid=" + SystemUtil.getSecondaryKey() + "&appver=" + SystemUtil.getSessionId() + "&gp=1" + SystemUtil.buildStatsQuery();
                String url_scene_save = url_scene_save_cm + "&block=";
                String url_scene_save22 = url_scene_save + buildBinaryQuery();
                String url_scene_save3 = url_scene_save22 + "&msg=";
                sendRequest("endrevivalmsg", SystemUtil.encodeUtf8(url_scene_save3 + GameData.message));
            }
            step++;
        } else if (step == 1) {
            if (GameData.isSyncing() || handleResponse() == 2) {
                GameData.sceneReady = true;
                GameData.finishLoad();
                byte[] scene_save_flags = new byte[4];
                GameUtil.writeInt(scene_save_flags, 0, 28);
                GameUtil.writeBlock(scene_save_flags, 4, 4);
                runState(/*next*/ 0);
            }
        }
    }

    // fetches save block 0 (or reuses the cached copy) and checks its format version
    private static void loadSaveBlock() {
        if (/*current*/ step == 0) {
            // A cached block skips the request, and step 1 then uses it without waiting for a
            // reply.
            if (cachedSaveBlock == null) {
                String url_scene_save_cm = "uid=" + SystemUtil.getDeviceKey() + "&osver=" + SystemUtil.getOsVersion() + "&modelid=" + SystemUtil.getDeviceModel() + "&binid=" + SystemUtil.getSecondaryKey() + "&appver=" + SystemUtil.getSessionId() + "&gp=1" + SystemUtil.buildStatsQuery();
                sendRequest("getsaveblock", SystemUtil.encodeUtf8(url_scene_save_cm + "&block=0&vuflag=0"));
            }
            step++;
        } else if (step == 1 && (cachedSaveBlock != null || handleResponse() == 2)) {
            byte[] resp;
            if (cachedSaveBlock == null) {
                resp = response.getResponse();
            } else {
                resp = cachedSaveBlock;
            }
            // Byte 2 is the result: 0 continues, 3 goes to state 6 with skipIntro cleared, and
            // anything else shows messages[11], so messages must be set before this.
            byte result = ByteUtils.readByte(resp, 2);
            if (result != 0) {
                if (result == 3) {
                    GameData.skipIntro = false;
                    runState(6);
                } else {
                    showMessage(2, messages[11], null);
                }
            } else {
                if (!verifySaveBlock(resp, 8)) {
                    showMessage(2, messages[11], null);
                    return;
                }
                // Only a block that passed verifySaveBlock is cached, so a rejected one is fetched
                // again next time.
                cachedSaveBlock = resp;
                // saves older than version 28 get the affected blocks flagged
                if ((saveVersion = ByteUtils.readUnsignedByte(resp, 8)) < 28) {
                    legacySave = true;
                    GameData.setFlag(0);
                    // The checks are cumulative. A version 10 save also gets the flags for below
                    // 13, 23 and 26, while versions 26 and 27 get only flag 0.
                    if (saveVersion < 3) {
                        GameData.setFlag(16);
                        GameData.setFlag(17);
                        GameData.setFlag(18);
                        GameData.setFlag(35);
                        GameData.setFlag(36);
                        GameData.setFlag(37);
                        GameData.setFlag(39);
                        GameData.setFlag(65);
                        GameData.setFlag(66);
                        GameData.setFlag(67);
                        GameData.setFlag(68);
                        GameData.setFlag(69);
                        // scene_save_flag is sent as the flag parameter of setsaveblock.
                        scene_save_flag = 1;
                        GameData.resetLegacyData();
                    }
                    if (saveVersion < 13) {
                        GameData.setFlag(150);
                        GameData.setFlag(151);
                        GameData.setFlag(152);
                        GameData.setFlag(201);
                        scene_save_flag = 1;
                    }
                    if (saveVersion < 23) {
                        GameData.setFlag(210);
                        GameData.setFlag(211);
                        GameData.setFlag(212);
                        GameData.setFlag(213);
                        GameData.setFlag(214);
                        GameData.setFlag(215);
                        GameData.setFlag(216);
                        GameData.setFlag(217);
                        GameData.setFlag(218);
                        GameData.setFlag(219);
                        GameData.setFlag(220);
                        GameData.setFlag(221);
                        GameData.setFlag(222);
                        GameData.setFlag(223);
                        scene_save_flag = 1;
                    }
                    if (saveVersion < 26) {
                        GameData.setFlag(62);
                    }
                } else {
                    legacySave = false;
                }
                runState(91);
            }
        }
    }
}
