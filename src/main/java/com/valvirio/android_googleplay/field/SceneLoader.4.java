package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class SceneLoader {
    public static int loadStep;

    // Parses the two kinds of monster entry records from the buffer and fills the monster tables.
    // When the buffer holds no entries, the selected character's area stats are reset.
    private static boolean parseEntries(byte[] buf) {
        for (int i = 0; i < ActorRegistry.monsterMax; i++) {
            ActorRegistry.mobs[i] = null;
        }
        // The header holds a packed yyyymmdd int at bytes 3 to 6. For example, 12340506 splits
        // into year 1234, month 5 and day 6 before it is turned into a day number.
        int packedDate = ByteUtils.readInt(buf, 3);
        int julianDay = GameHelper.julianDay(packedDate / 10000, (packedDate / 100) % 100, packedDate % 100);
        ActorRegistry.determineNum1 = 0;
        ActorRegistry.determineNum2 = 0;
        // Counts are signed bytes, so a count byte of 128 or more reads as negative and is
        // rejected below. Each count is at most 127.
        byte scoutCount = ByteUtils.readByte(buf, 8);
        ActorRegistry.usedScoutCounter = scoutCount;
        byte mobCount = ByteUtils.readByte(buf, 9);
        if (scoutCount < 0 || mobCount < 0) {
            ActorRegistry.setError(ActorRegistry.errorCodes[0]);
            return false;
        }
        ActorRegistry.usedMobNum = mobCount;
        // Entry records start right after the 10-byte header.
        int offset = 10;
        ActorRegistry.monsterMax = scoutCount + mobCount;
        ActorRegistry.mobs = null;
        // An empty list leaves mobs null and returns false without setting an error, so false can
        // mean either empty or failed.
        if (ActorRegistry.monsterMax == 0) {
            int charIndex = QuestOrderScreen.selectedChar;
            QuestOrderScreen.areaStats[charIndex][0] = 0;
            QuestOrderScreen.areaStats[charIndex][1] = 0;
            QuestOrderScreen.areaStats[charIndex][2] = 0;
            QuestOrderScreen.areaStats[charIndex][3] = 0;
            return false;
        }
        MonsterData[] mobArr = new MonsterData[scoutCount + mobCount];
        ActorRegistry.mobs = mobArr;
        boolean changed = false;
        // Scout records take 45 fixed bytes plus the name and message lengths, or 44 when code is
        // one byte.
        for (int i = 0; i < scoutCount; i++) {
            mobArr[i] = new MonsterData();
            if (mobArr[i] == null) {
                ActorRegistry.setError(ActorRegistry.errorCodes[0]);
                return false;
            }
            mobArr[i].id = ByteUtils.readInt(buf, offset);
            int offset2 = offset + 4;
            mobArr[i].index = ByteUtils.readShort(buf, offset2);
            int offset3 = offset2 + 2;
            int[][] allMTable = ActorRegistry.allM;
            int charIndex = QuestOrderScreen.selectedChar;
            // The index is checked against all three per-character tables before any write. On
            // failure, writes from earlier entries stay in place.
            if (mobArr[i].index < 0
                    || mobArr[i].index >= allMTable[charIndex].length
                    || mobArr[i].index >= ActorRegistry.allMs_ofTime[charIndex].length
                    || mobArr[i].index >= ActorRegistry.monDateMStatus[charIndex].length) {
                ActorRegistry.setError(ActorRegistry.errorCodes[0]);
                return false;
            }
            if (allMTable[charIndex][mobArr[i].index] != mobArr[i].id) {
                changed = true;
            }
            allMTable[charIndex][mobArr[i].index] = mobArr[i].id;
            ActorRegistry.allMs_ofTime[charIndex][mobArr[i].index] = julianDay;
            short length = ByteUtils.readUnsignedByte(buf, offset3);
            int offset4 = offset3 + 1;
            // The field-map state picks the encoding and, below, the width of code. It must not
            // change while the buffer is parsed, or every later offset shifts.
            mobArr[i].name = !FieldMap.isRunning()
                    ? ServerUtil.decodeUtf8(buf, offset4, length)
                    : ServerUtil.decodeSjis(buf, offset4, length);
            int offset5 = offset4 + length;
            if (!FieldMap.isRunning()) {
                mobArr[i].code = ByteUtils.readShort(buf, offset5);
                offset5 += 2;
            } else {
                mobArr[i].code = ByteUtils.readUnsignedByte(buf, offset5);
                offset5++;
            }
            mobArr[i].date = ByteUtils.readInt(buf, offset5);
            offset5 += 4;
            // A date of -1 is kept as is and is not counted. Any other date becomes a day number
            // like the header date.
            if (mobArr[i].date != -1) {
                ActorRegistry.determineNum1++;
                mobArr[i].date = GameHelper.julianDay(mobArr[i].date / 10000, (mobArr[i].date / 100) % 100, mobArr[i].date % 100);
            }
            ActorRegistry.monDateMStatus[QuestOrderScreen.selectedChar][mobArr[i].index] = mobArr[i].date;
            mobArr[i].amount = ByteUtils.readInt(buf, offset5);
            int offset6 = offset5 + 4;
            mobArr[i].status = ByteUtils.readByte(buf, offset6);
            int offset7 = offset6 + 1;
            mobArr[i].primaryParam = ByteUtils.readShort(buf, offset7);
            int offset8 = offset7 + 2;
            mobArr[i].secondaryParam = ByteUtils.readShort(buf, offset8);
            int offset9 = offset8 + 2;
            // Comes from a table lookup and reads no bytes from the buffer.
            mobArr[i].slotType = (byte) ServerUtil.lookupTable(CharacterTraits.slotM, 2);
            mobArr[i].tertiaryParam = ByteUtils.readShort(buf, offset9);
            int offset10 = offset9 + 2;
            // Any nonzero byte gives category 1. Mob records always get category 2.
            if (ByteUtils.readByte(buf, offset10) == 0) {
                mobArr[i].category = 0;
            } else {
                mobArr[i].category = 1;
            }
            offset = offset10 + 1;
            short length2 = ByteUtils.readUnsignedByte(buf, offset);
            int offset11 = offset + 1;
            mobArr[i].message = !FieldMap.isRunning()
                    ? ServerUtil.decodeUtf8(buf, offset11, length2)
                    : ServerUtil.decodeSjis(buf, offset11, length2);
            offset = offset11 + length2;
            mobArr[i].tuneCount = 0;
            // All three id/value pairs always take 12 bytes. Only ids other than -1 are counted
            // and added to tuneDatas.
            for (int plus = 0; plus < 3; plus++) {
                mobArr[i].tuneIds[plus] = ByteUtils.readShort(buf, offset);
                int offset12 = offset + 2;
                mobArr[i].tuneValues[plus] = ByteUtils.readShort(buf, offset12);
                offset = offset12 + 2;
                if (mobArr[i].tuneIds[plus] != -1) {
                    MonsterData monsterData = mobArr[i];
                    monsterData.tuneCount++;
                    ActorRegistry.tuneDatas.add(monsterData.tuneIds[plus], mobArr[i].tuneValues[plus]);
                }
            }
            mobArr[i].points = ByteUtils.readShort(buf, offset);
            // Negative point values are stored as 0.
            if (mobArr[i].points < 0) {
                mobArr[i].points = 0;
            }
            int offset13 = offset + 2;
            mobArr[i].bonusPoints = ByteUtils.readShort(buf, offset13);
            if (mobArr[i].bonusPoints < 0) {
                mobArr[i].bonusPoints = 0;
            }
            int offset14 = offset13 + 2;
            mobArr[i].state = ByteUtils.readByte(buf, offset14);
            int offset15 = offset14 + 1;
            mobArr[i].mode = ByteUtils.readByte(buf, offset15);
            int offset16 = offset15 + 1;
            mobArr[i].option = ByteUtils.readByte(buf, offset16);
            offset = offset16 + 1;
        }
        // Mob records follow the scouts in the same array, starting at index scoutCount.
        for (int j = 0; j < mobCount; j++) {
            int entry = scoutCount + j;
            mobArr[entry] = new MonsterData();
            if (mobArr[entry] == null) {
                ActorRegistry.setError(ActorRegistry.errorCodes[0]);
                return false;
            }
            mobArr[entry].id = ByteUtils.readInt(buf, offset);
            int offset17 = offset + 4;
            mobArr[entry].index = ByteUtils.readShort(buf, offset17);
            int offset18 = offset17 + 2;
            int[][] allMTable2 = ActorRegistry.allM;
            int charIndex2 = QuestOrderScreen.selectedChar;
            // Mob entries do not write monDateMStatus, so that table is not part of this check.
            if (mobArr[entry].index < 0
                    || mobArr[entry].index >= allMTable2[charIndex2].length
                    || mobArr[entry].index >= ActorRegistry.allMs_ofTime[charIndex2].length) {
                ActorRegistry.setError(ActorRegistry.errorCodes[0]);
                return false;
            }
            allMTable2[charIndex2][mobArr[entry].index] = mobArr[entry].id;
            // A time of -1 marks the slot as filled by a mob record rather than a scout record.
            ActorRegistry.allMs_ofTime[charIndex2][mobArr[entry].index] = -1;
            if (ActorRegistry.allM[charIndex2][mobArr[j].index] != mobArr[j].id) {
                changed = true;
            }
            mobArr[entry].category = 2;
            short length3 = ByteUtils.readUnsignedByte(buf, offset18);
            int offset19 = offset18 + 1;
            mobArr[entry].name = !FieldMap.isRunning()
                    ? ServerUtil.decodeUtf8(buf, offset19, length3)
                    : ServerUtil.decodeSjis(buf, offset19, length3);
            int offset20 = offset19 + length3;
            if (!FieldMap.isRunning()) {
                mobArr[entry].code = ByteUtils.readShort(buf, offset20);
                offset20 += 2;
            } else {
                mobArr[entry].code = ByteUtils.readUnsignedByte(buf, offset20);
                offset20++;
            }
            mobArr[entry].date = ByteUtils.readInt(buf, offset20);
            offset20 += 4;
            if (mobArr[entry].date != -1) {
                ActorRegistry.determineNum2++;
                mobArr[entry].date = GameHelper.julianDay(mobArr[entry].date / 10000, (mobArr[entry].date / 100) % 100, mobArr[entry].date % 100);
            }
            mobArr[entry].amount = ByteUtils.readInt(buf, offset20);
            int offset23 = offset20 + 4;
            mobArr[entry].status = ByteUtils.readByte(buf, offset23);
            int offset24 = offset23 + 1;
            mobArr[entry].primaryParam = ByteUtils.readShort(buf, offset24);
            int offset25 = offset24 + 2;
            mobArr[entry].secondaryParam = ByteUtils.readShort(buf, offset25);
            int offset26 = offset25 + 2;
            mobArr[entry].slotType = (byte) ServerUtil.lookupTable(CharacterTraits.slotM, 2);
            // These 4 bytes take the place of the scout record's tertiaryParam and category byte.
            mobArr[entry].targetValue = ByteUtils.readInt(buf, offset26);
            int offset29 = offset26 + 4;
            short length4 = ByteUtils.readUnsignedByte(buf, offset29);
            int offset30 = offset29 + 1;
            mobArr[entry].message = !FieldMap.isRunning()
                    ? ServerUtil.decodeUtf8(buf, offset30, length4)
                    : ServerUtil.decodeSjis(buf, offset30, length4);
            int offset31 = offset30 + length4;
            mobArr[entry].tuneCount = 0;
            for (int plus2 = 0; plus2 < 3; plus2++) {
                mobArr[entry].tuneIds[plus2] = ByteUtils.readShort(buf, offset31);
                int offset32 = offset31 + 2;
                mobArr[entry].tuneValues[plus2] = ByteUtils.readShort(buf, offset32);
                offset31 = offset32 + 2;
                if (mobArr[entry].tuneIds[plus2] != -1) {
                    MonsterData monsterData2 = mobArr[entry];
                    monsterData2.tuneCount++;
                    ActorRegistry.tuneDatas.add(monsterData2.tuneIds[plus2], mobArr[entry].tuneValues[plus2]);
                }
            }
            mobArr[entry].requirement = ByteUtils.readShort(buf, offset31);
            int offset33 = offset31 + 2;
            mobArr[entry].requirementType = ByteUtils.readByte(buf, offset33);
            int offset34 = offset33 + 1;
            mobArr[entry].difficulty = ByteUtils.readByte(buf, offset34);
            int offset35 = offset34 + 1;
            mobArr[entry].rangeStart = ByteUtils.readShort(buf, offset35);
            int offset36 = offset35 + 2;
            mobArr[entry].rangeEnd = ByteUtils.readShort(buf, offset36);
            int offset37 = offset36 + 2;
            mobArr[entry].rangeStep = ByteUtils.readShort(buf, offset37);
            int offset38 = offset37 + 2;
            mobArr[entry].listType = ByteUtils.readByte(buf, offset38);
            int offset39 = offset38 + 1;
            mobArr[entry].listCount = ByteUtils.readByte(buf, offset39);
            offset = offset39 + 1;
            // The list layout depends on the list type; entries past the array size are skipped.
            if (mobArr[entry].listType == 0) {
                // listCount is a signed byte, so a negative count reads nothing. At most 128 ids
                // are stored, but the offset advances 2 bytes for every listed id so the stream
                // stays aligned.
                for (int plus3 = 0; plus3 < mobArr[entry].listCount; plus3++) {
                    if (plus3 < 128) {
                        mobArr[entry].idList[plus3] = ByteUtils.readShort(buf, offset);
                    }
                    offset += 2;
                }
            } else if (mobArr[entry].listType == 1) {
                // Each pair takes 4 bytes, and only the first 10 pairs are kept.
                for (int plus4 = 0; plus4 < mobArr[entry].listCount; plus4++) {
                    if (plus4 < 10) {
                        mobArr[entry].pairKeys[plus4] = ByteUtils.readShort(buf, offset);
                        mobArr[entry].pairValues[plus4] = ByteUtils.readShort(buf, offset + 2);
                    }
                    offset += 4;
                }
            } else if (mobArr[entry].listType == 2) {
                for (int plus5 = 0; plus5 < mobArr[entry].listCount; plus5++) {
                    if (plus5 < 10) {
                        mobArr[entry].byteList[plus5] = ByteUtils.readByte(buf, offset);
                    }
                    offset++;
                }
            }
            // A list type other than 0, 1 or 2 consumes no list bytes before the description
            // length.
            short length5 = ByteUtils.readUnsignedByte(buf, offset);
            int offset40 = offset + 1;
            mobArr[entry].description = !FieldMap.isRunning()
                    ? ServerUtil.decodeUtf8(buf, offset40, length5)
                    : ServerUtil.decodeSjis(buf, offset40, length5);
            offset = offset40 + length5;
        }
        // Reported through setError only when some table id changed and the character's viewM
        // value is not negative.
        if (changed && ActorRegistry.viewM[QuestOrderScreen.selectedChar] >= 0) {
            ActorRegistry.setError(ActorRegistry.viewM[QuestOrderScreen.selectedChar]);
        }
        // True only when at least one entry was parsed.
        return true;
    }
}
