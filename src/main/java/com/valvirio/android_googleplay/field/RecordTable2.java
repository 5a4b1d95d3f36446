/*
 * Reads a list of player records from a byte array: a 4-byte version and, when it is 0 or more, an
 * unsigned count byte (0 to 255) followed by that many records. Each record holds strings prefixed
 * by a one-byte length, decoded with ServerUtil.decodeUtf8 when asNumber is true and decodeSjis
 * otherwise, plus fixed-width numbers and three SkillData entries from which averageLevel is
 * derived. The scores then give minValue and maxValue. parseRecords returns the number of bytes
 * consumed so the caller can read what follows.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class RecordTable2 {

    private boolean initialized = false;
    int version;
    int count;
    SquadMemberData[] records;
    private int minValue;
    /**
     * Lowest and highest score from the last parse; both are 0 when the count is 0.
     */
    int maxValue;

    /**
     * version starts at -1, count at 0 and records at null until parseRecords reads a block.
     */
    public RecordTable2() {
        this.setVersion(-1);
        this.count = 0;
        this.records = null;
        this.initialized = true;
    }

    /**
     * pos is the offset of the block. A negative version consumes only its 4 bytes and leaves
     * count, records, minValue and maxValue as they were. With a count of 0, records is not
     * reassigned, so count alone tells how many entries are valid.
     */
    public final int parseRecords(byte[] data, int pos, boolean asNumber) {
        int startPos = pos;
        this.setVersion(ByteUtils.readInt(data, pos));
        pos += 4;
        if (this.version >= 0) {
            this.count = ByteUtils.readUnsignedByte(data, pos++);
            if (this.count > 0) {
                this.records = new SquadMemberData[this.count];

                for (int i = 0; i < this.count; ++i) {
                    this.records[i] = new SquadMemberData();
                    SquadMemberData record = this.records[i];
                    // Each string is a length byte (0 to 255) followed by that many bytes, which
                    // pos then skips.
                    short len = ByteUtils.readUnsignedByte(data, pos++);
                    if (asNumber) {
                        record.name = ServerUtil.decodeUtf8(data, pos, len);
                    } else {
                        record.name = ServerUtil.decodeSjis(data, pos, len);
                    }

                    pos += len;
                    // Eight 2-byte fields follow, 16 bytes in all.
                    record.iconId = ByteUtils.readShort(data, pos);
                    pos += 2;
                    record.titleId = ByteUtils.readShort(data, pos);
                    pos += 2;
                    record.winCount = ByteUtils.readShort(data, pos);
                    pos += 2;
                    record.loseCount = ByteUtils.readShort(data, pos);
                    pos += 2;
                    record.battleCount = ByteUtils.readShort(data, pos);
                    pos += 2;
                    record.rating = ByteUtils.readShort(data, pos);
                    pos += 2;
                    record.bestRating = ByteUtils.readShort(data, pos);
                    pos += 2;
                    record.areaId = ByteUtils.readShort(data, pos);
                    pos += 2;

                    short flen = ByteUtils.readUnsignedByte(data, pos++);
                    if (asNumber) {
                        record.message = ServerUtil.decodeUtf8(data, pos, flen);
                    } else {
                        record.message = ServerUtil.decodeSjis(data, pos, flen);
                    }

                    pos += flen;
                    short slen = ByteUtils.readUnsignedByte(data, pos++);
                    if (asNumber) {
                        record.teamName = ServerUtil.decodeUtf8(data, pos, slen);
                    } else {
                        record.teamName = ServerUtil.decodeSjis(data, pos, slen);
                    }

                    pos += slen;
                    // Five single bytes, then two 4-byte ints, so this fixed tail takes 13 bytes.
                    record.level = ByteUtils.readUnsignedByte(data, pos++);
                    record.gender = ByteUtils.readUnsignedByte(data, pos++);
                    record.hairStyle = ByteUtils.readUnsignedByte(data, pos++);
                    record.faceType = ByteUtils.readUnsignedByte(data, pos++);
                    record.colorType = ByteUtils.readUnsignedByte(data, pos++);

                    record.playerId = ByteUtils.readInt(data, pos);
                    pos += 4;
                    record.score = ByteUtils.readInt(data, pos);
                    pos += 4;
                    record.team = new SkillData[3];

                    int j;
                    for (j = 0; j < 3; ++j) {
                        record.team[j] = new SkillData();
                        // readFrom returns the number of bytes it consumed, which moves pos past
                        // each entry.
                        pos += record.team[j].readFrom(data, pos, asNumber);
                    }

                    // Average of the six stats over all valid team entries, converted to a level.
                    record.averageLevel = 0;
                    // j is reused here as the count of entries that take part in the average.
                    j = 0;

                    for (int skillAgg = 0; skillAgg < 3; ++skillAgg) {
                        // An entry with values[0] below 0 counts as empty and is left out of the
                        // average.
                        if (record.team[skillAgg].values[0] >= 0) {
                            ++j;
                            record.averageLevel += record.team[skillAgg].values[3];
                            record.averageLevel += record.team[skillAgg].values[4];
                            record.averageLevel += record.team[skillAgg].values[5];
                            record.averageLevel += record.team[skillAgg].values[6];
                            record.averageLevel += record.team[skillAgg].values[7];
                            record.averageLevel += record.team[skillAgg].values[8];
                        }
                    }

                    // Example: two valid entries with stat sums 1200 and 1800 give 3000 / 2 =
                    // 1500, then 1500 / 6 = 250, which expToLevel converts. With no valid entry,
                    // averageLevel stays 0 and is not converted.
                    if (j != 0) {
                        record.averageLevel /= j;
                        record.averageLevel /= 6;
                        record.averageLevel = ServerUtil.expToLevel(record.averageLevel);
                    }
                }
            }

            int recordCount = this.count;
            this.minValue = 0;
            this.maxValue = 0;
            if (recordCount > 0) {
                // Example: scores 30, 10 and 50 give minValue 10 and maxValue 50.
                this.minValue = this.maxValue = this.records[0].score;

                for (int i1 = 1; i1 < recordCount; ++i1) {
                    int score = this.records[i1].score;
                    if (this.minValue > score) {
                        this.minValue = score;
                    }

                    if (this.maxValue < score) {
                        this.maxValue = score;
                    }
                }
            }
        }

        return pos - startPos;
    }

    public final void setVersion(int version) {
        if (this.version != version) {
            this.version = version;
        }

    }
}
