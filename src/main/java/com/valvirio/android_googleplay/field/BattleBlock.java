/*
 * Decodes the battle block into static battle state: a phase byte and, while the battle is active
 * or busy, the random seed, stage, host id, rule flags, two players' stats, an opponent section
 * and the active field entity. readSection handles the opponent part, with fixed-width name fields
 * and a list of 47-byte enemy records. Both methods return the offset just past what they
 * consumed, or -1 when the enemy count does not fit the arrays, which parse then reports.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class BattleBlock extends BlockParser {
    /**
     * Reads 56 header bytes, then count enemy records, so N enemies take 56 + 47N bytes; each
     * length byte sets how many bytes are decoded, not how far the cursor moves.
     */
    public static int readSection(byte[] data, int offset) {
        int pos = offset;
        short len = ByteUtils.readUnsignedByte(data, offset);
        int pos2 = pos + 1;
        BattleController.opponentUid = ServerUtil.decodeSjis(data, pos2, (int) len);
        // The opponent id field is 32 bytes wide whatever its length byte says; the two names
        // after it take 10 bytes each.
        int pos3 = pos2 + 32;
        short len2 = ByteUtils.readUnsignedByte(data, pos3);
        int pos4 = pos3 + 1;
        BattleController.playerName = ServerUtil.decodeSjis(data, pos4, (int) len2);
        int pos5 = pos4 + 10;
        short len3 = ByteUtils.readUnsignedByte(data, pos5);
        int pos6 = pos5 + 1;
        BattleController.playerTitle = ServerUtil.decodeSjis(data, pos6, (int) len3);
        int pos7 = pos6 + 10;
        short count = ByteUtils.readUnsignedByte(data, pos7);
        // The count must fit both enemyNames and enemyData, or the section fails with -1.
        if (count > BattleController.enemyNames.length || count > BattleController.enemyData.length) {
            return -1;
        }
        BattleController.otherCount = count;
        int pos8 = pos7 + 1;
        int i = 0;
        while (i < BattleController.otherCount) {
            short len4 = ByteUtils.readUnsignedByte(data, pos8);
            BattleController.enemyNames[i] = ServerUtil.decodeSjis(data, pos8 + 1, (int) len4);
            // Each name occupies a length byte plus 10 bytes, so the numeric fields start 11 bytes
            // into the record.
            int pos9 = pos8 + 1 + 10;
            BattleController.enemyData[i][0] = ByteUtils.readUnsignedByte(data, pos9);
            int byte1Pos = pos9 + 1;
            BattleController.enemyData[i][1] = ByteUtils.readUnsignedByte(data, byte1Pos);
            int byte2Pos = byte1Pos + 1;
            BattleController.enemyData[i][2] = ByteUtils.readUnsignedByte(data, byte2Pos);
            int short0Pos = byte2Pos + 1;
            BattleController.enemyData[i][3] = ByteUtils.readShort(data, short0Pos);
            int short1Pos = short0Pos + 2;
            BattleController.enemyData[i][4] = ByteUtils.readShort(data, short1Pos);
            int short2Pos = short1Pos + 2;
            BattleController.enemyData[i][5] = ByteUtils.readShort(data, short2Pos);
            int short3Pos = short2Pos + 2;
            BattleController.enemyData[i][6] = ByteUtils.readShort(data, short3Pos);
            int short4Pos = short3Pos + 2;
            BattleController.enemyData[i][7] = ByteUtils.readShort(data, short4Pos);
            int short5Pos = short4Pos + 2;
            BattleController.enemyData[i][8] = ByteUtils.readShort(data, short5Pos);
            int pos10 = short5Pos + 2;
            for (int j = 0; j < 4; j++) {
                BattleController.enemyData[i][j + 9] = ByteUtils.readUnsignedByte(data, pos10);
                pos10++;
            }
            for (int j = 0; j < 5; j++) {
                BattleController.enemyData[i][j + 13] = ByteUtils.readUnsignedByte(data, pos10);
                pos10++;
            }
            // Indices 18 and 19 are read from pos10 and pos11, the two bytes after the run of 4 +
            // 5 bytes.
            int pos11 = pos10 + 1;
            BattleController.enemyData[i][18] = ByteUtils.readUnsignedByte(data, pos10);
            int pos12 = pos11 + 1;
            BattleController.enemyData[i][19] = ByteUtils.readUnsignedByte(data, pos11);
            int pos13 = pos12;
            // each short holds two byte-sized values, high byte first
            for (int j = 0; j < 5; j++) {
                int packed = ByteUtils.readShort(data, pos13);
                // For a packed value 0x0305, index 20 gets 3 and index 21 gets 5; the five shorts
                // fill indices 20 to 29.
                BattleController.enemyData[i][(j * 2) + 20] = (short) ((packed >> 8) & 255);
                BattleController.enemyData[i][(j * 2) + 21] = (short) (packed & 255);
                pos13 += 2;
            }
            i++;
            pos8 = pos13;
        }
        return pos8;
    }

    @Override
    public final int readBody(byte[] data, int offset, int compressFlag, int size, int mode) {
        int s = offset + 1;
        BattleState.phase = ByteUtils.readUnsignedByte(data, offset);
        // When neither holds, only the phase byte is consumed and the block ends there.
        if (BattleState.isActive() || BattleState.isBusy()) {
            BattleController.randomSeed = ByteUtils.readInt(data, s);
            int s2 = s + 4;
            BattleFlow.stage = ByteUtils.readUnsignedByte(data, s2);
            int pos = s2 + 1;
            BattleController.hostPlayerId = ByteUtils.readInt(data, pos);
            int s3 = pos + 4;
            ArenaBattle.ruleFlags = ByteUtils.readUnsignedByte(data, s3);
            int s4 = s3 + 1;
            // ruleFlags is built from four bytes, lowest first. For example, bytes 01 02 03 04
            // give 0x04030201.
            ArenaBattle.ruleFlags |= ByteUtils.readUnsignedByte(data, s4) << 8;
            int s5 = s4 + 1;
            ArenaBattle.ruleFlags |= ByteUtils.readUnsignedByte(data, s5) << 16;
            int s6 = s5 + 1;
            ArenaBattle.ruleFlags |= ByteUtils.readUnsignedByte(data, s6) << 24;
            int pos2 = s6 + 1;
            // The assembled flags are applied at once, before the remaining fields are read.
            ArenaBattle.applyRuleFlags(ArenaBattle.ruleFlags);
            BattleController.selectedCount = ByteUtils.readUnsignedByte(data, pos2);
            int s7 = pos2 + 1;
            // Only player 0's index 8 comes from the block, as a signed byte.
            BattleController.playerStats[0][8] = ByteUtils.readByte(data, s7);
            int pos3 = s7 + 1;
            // Each player's entry is 13 bytes: five unsigned bytes for indices 2, 3, 4, 5 and 0,
            // an int for index 1 and shorts for indices 6 and 7.
            for (int i = 0; i < 2; i++) {
                BattleController.playerStats[i][2] = ByteUtils.readUnsignedByte(data, pos3);
                int pos4 = pos3 + 1;
                BattleController.playerStats[i][3] = ByteUtils.readUnsignedByte(data, pos4);
                int next = pos4 + 1;
                BattleController.playerStats[i][4] = ByteUtils.readUnsignedByte(data, next);
                int next2 = next + 1;
                BattleController.playerStats[i][5] = ByteUtils.readUnsignedByte(data, next2);
                int next3 = next2 + 1;
                BattleController.playerStats[i][0] = ByteUtils.readUnsignedByte(data, next3);
                int next4 = next3 + 1;
                BattleController.playerStats[i][1] = ByteUtils.readInt(data, next4);
                int next5 = next4 + 4;
                BattleController.playerStats[i][6] = ByteUtils.readShort(data, next5);
                int next6 = next5 + 2;
                BattleController.playerStats[i][7] = ByteUtils.readShort(data, next6);
                pos3 = next6 + 2;
            }
            int pos5 = readSection(data, pos3);
            // A failed opponent section fails the whole block.
            if (pos5 < 0) {
                return -1;
            }
            FieldMap.activeEntity = ByteUtils.readByte(data, pos5);
            int next7 = pos5 + 1;
            FieldMap.activeSubIndex = ByteUtils.readShort(data, next7);
            // A full active block thus ends 3 bytes after the opponent section: one entity byte
            // and one short.
            return next7 + 2;
        }
        return s;
    }
}
