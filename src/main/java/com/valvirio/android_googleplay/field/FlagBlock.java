/*
 * Loads the flag record from a block with two bit-packed sections: grouped flags, preceded by
 * their group sizes, then a run of single flags preceded by a two-byte count.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class FlagBlock extends BlockParser {
    @Override
    public final int readBody(byte[] data, int offset, int compressFlag, int size, int mode) {
        int pos = offset;
        FlagRecord flags = ActorRegistry.flagRecord;
        // Change reports stay off during the load and come back on only after every flag is read.
        flags.hasSingleFlags = false;
        flags.groupCount = ByteUtils.readUnsignedByte(data, pos);
        int pos2 = pos + 1;
        if (flags.groupCount > 0) {
            flags.groupSizes = new int[flags.groupCount];
            // A group count of 0 keeps the previous arrays, and the loops below then touch none of
            // them.
            flags.flags = new boolean[flags.groupCount][];
        }
        for (int i = 0; i < flags.groupCount; i++) {
            flags.groupSizes[i] = ByteUtils.readUnsignedByte(data, pos2);
            pos2++;
        }
        // flags are packed eight to a byte, lowest bit first
        short flagByte = ByteUtils.readUnsignedByte(data, pos2);
        int pos3 = pos2 + 1;
        int bit = 0;
        for (int group = 0; group < flags.groupCount; group++) {
            flags.flags[group] = new boolean[flags.groupSizes[group]];
            for (int j = 0; j < flags.groupSizes[group]; j++) {
                // With group sizes 3 and 6, bits 0 to 2 of the first byte fill group 0, bits 3 to
                // 7 fill group 1's first five flags, and bit 0 of the next byte fills its sixth.
                flags.flags[group][j] = (flagByte & (1 << bit)) != 0;
                bit++;
                // The next byte is fetched as soon as the eighth bit is used, so pos3 always
                // points one past the byte held in flagByte.
                if (bit >= 8) {
                    flagByte = ByteUtils.readUnsignedByte(data, pos3);
                    pos3++;
                    bit = 0;
                }
            }
        }
        flags.singleCount = ByteUtils.readShort(data, pos3);
        int pos4 = pos3 + 2;
        // The first single-flag byte is read even when the count is 0.
        short singleByte = ByteUtils.readUnsignedByte(data, pos4);
        int pos5 = pos4 + 1;
        if (flags.singleCount > 0) {
            flags.singleFlags = new boolean[flags.singleCount];
        }
        int singleBit = 0;
        for (int k = 0; k < flags.singleCount; k++) {
            flags.singleFlags[k] = (singleByte & (1 << singleBit)) != 0;
            singleBit++;
            if (singleBit >= 8) {
                singleByte = ByteUtils.readUnsignedByte(data, pos5);
                pos5++;
                singleBit = 0;
            }
        }
        flags.hasSingleFlags = true;
        return offset + (pos5 - offset);
    }
}
