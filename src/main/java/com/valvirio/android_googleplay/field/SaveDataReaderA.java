/*
 * Restores battle state from saved data. The first byte becomes BattleState.phase, and the rest is
 * read only when the phase is active, busy or wait. The wait phase reads the rule setup into
 * BattleController: turn limits, rates, bans, slot counts, skill and item ids, rewards and three
 * totals per player. The other two phases read a stage, host id, rule flags, selection count and
 * per-player stats. Both paths then pass through BattleBlock.readSection. Phases other than wait
 * then read field position, flow data and saved HP/MP. No offsets are stored, so order and widths
 * must match the saved layout exactly.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class SaveDataReaderA extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int version, int size, int index) {
        BattleState.phase = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        // When the phase is none of the three, only the phase byte is consumed.
        if (BattleState.isActive() || BattleState.isBusy() || BattleState.isWait()) {
            BattleController.randomSeed = ByteUtils.readInt(data, offset);
            offset += 4;

            // The wait path reads 115 bytes after the seed, so 120 bytes come before
            // BattleBlock.readSection.
            if (BattleState.isWait()) {
                BattleController.hostPlayerId = ByteUtils.readInt(data, offset);
                offset += 4;
                BattleController.maxTurnsA = ByteUtils.readUnsignedByte(data, offset);
                offset += 1;
                BattleController.specialRate = ByteUtils.readUnsignedByte(data, offset);
                offset += 1;
                BattleController.winBonus = ByteUtils.readShort(data, offset);
                offset += 2;
                BattleController.loseBonus = ByteUtils.readShort(data, offset);
                offset += 2;

                // Eleven rates take 22 bytes.
                for (int k = 0; k < 11; k++) {
                    BattleController.rates[k] = ByteUtils.readShort(data, offset);
                    offset += 2;
                }

                BattleController.damageRate = ByteUtils.readShort(data, offset);
                offset += 2;
                BattleController.maxTurns = ByteUtils.readUnsignedByte(data, offset);
                offset += 1;

                for (int k = 0; k < 10; k++) {
                    BattleController.bannedIds[k] = ByteUtils.readUnsignedByte(data, offset);
                    offset += 1;
                }

                for (int k = 0; k < 3; k++) {
                    BattleController.slotCounts[k] = ByteUtils.readShort(data, offset);
                    offset += 2;
                }

                for (int k = 0; k < 10; k++) {
                    BattleController.skillIds[k] = ByteUtils.readShort(data, offset);
                    offset += 2;
                }

                for (int k = 0; k < 7; k++) {
                    BattleController.itemIds[k] = ByteUtils.readShort(data, offset);
                    offset += 2;
                }

                BattleController.rewardA = ByteUtils.readShort(data, offset);
                offset += 2;
                BattleController.rewardB = ByteUtils.readShort(data, offset);
                offset += 2;
                BattleController.rankBonus = ByteUtils.readShort(data, offset);
                offset += 2;

                // Each player gets slots 16, 6 and 7 as four-byte values, 12 bytes per player.
                for (int k = 0; k < 2; k++) {
                    BattleController.playerStats[k][16] = ByteUtils.readInt(data, offset);
                    offset += 4;
                    BattleController.playerStats[k][6] = ByteUtils.readInt(data, offset);
                    offset += 4;
                    BattleController.playerStats[k][7] = ByteUtils.readInt(data, offset);
                    offset += 4;
                }
            } else {
                // This path reads 52 bytes after the seed, so 57 bytes come before
                // BattleBlock.readSection.
                BattleFlow.stage = ByteUtils.readShort(data, offset);
                offset += 2;
                BattleController.hostPlayerId = ByteUtils.readInt(data, offset);
                offset += 4;
                // Four bytes are assembled little-endian, so bytes 01 02 03 04 give 0x04030201.
                // The whole value must be built before applyRuleFlags reads it.
                ArenaBattle.ruleFlags = ByteUtils.readUnsignedByte(data, offset);
                offset += 1;
                ArenaBattle.ruleFlags |= ByteUtils.readUnsignedByte(data, offset) << 8;
                offset += 1;
                ArenaBattle.ruleFlags |= ByteUtils.readUnsignedByte(data, offset) << 16;
                offset += 1;
                ArenaBattle.ruleFlags |= ByteUtils.readUnsignedByte(data, offset) << 24;
                offset += 1;
                ArenaBattle.applyRuleFlags(ArenaBattle.ruleFlags);
                BattleController.selectedCount = ByteUtils.readUnsignedByte(data, offset);
                offset += 1;
                // The arena's monster count mirrors the selection count just read.
                ArenaBattle.monsterCount = BattleController.selectedCount;
                // Only player 0 gets slot 8, read as a signed byte.
                BattleController.playerStats[0][8] = ByteUtils.readByte(data, offset);
                offset += 1;

                // Each player takes 20 bytes: slot 1 is four bytes and every other slot is two.
                for (int k = 0; k < 2; k++) {
                    BattleController.playerStats[k][9] = ByteUtils.readShort(data, offset);
                    offset += 2;
                    BattleController.playerStats[k][10] = ByteUtils.readShort(data, offset);
                    offset += 2;
                    BattleController.playerStats[k][11] = ByteUtils.readShort(data, offset);
                    offset += 2;
                    BattleController.playerStats[k][12] = ByteUtils.readShort(data, offset);
                    offset += 2;
                    BattleController.playerStats[k][13] = ByteUtils.readShort(data, offset);
                    offset += 2;
                    BattleController.playerStats[k][0] = ByteUtils.readShort(data, offset);
                    offset += 2;
                    BattleController.playerStats[k][1] = ByteUtils.readInt(data, offset);
                    offset += 4;
                    BattleController.playerStats[k][6] = ByteUtils.readShort(data, offset);
                    offset += 2;
                    BattleController.playerStats[k][7] = ByteUtils.readShort(data, offset);
                    offset += 2;
                }
            }

            // readSection returns the offset after its own data, and both paths continue from
            // there.
            offset = BattleBlock.readSection(data, offset);
            // The phases other than wait read 17 more bytes: entity, sub-index, mode, rank and
            // three HP/MP pairs.
            if (!BattleState.isWait()) {
                FieldMap.activeEntity = ByteUtils.readByte(data, offset);
                offset += 1;
                FieldMap.activeSubIndex = ByteUtils.readShort(data, offset);
                offset += 2;
                BattleFlow.mode = ByteUtils.readUnsignedByte(data, offset);
                offset += 1;
                BattleFlow.maxRank = ByteUtils.readUnsignedByte(data, offset);
                offset += 1;

                for (int k = 0; k < 3; k++) {
                    // HP and MP alternate per member, four bytes per member.
                    BattleController.savedHp[k] = ByteUtils.readShort(data, offset);
                    offset += 2;
                    BattleController.savedMp[k] = ByteUtils.readShort(data, offset);
                    offset += 2;
                }
            }
        }

        return offset;
    }
}
