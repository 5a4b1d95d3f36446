/*
 * Unpacks two bit sets from the input into BitUtil.flagBitsA and then BitUtil.flagBitsB. For each
 * of 100 groups it reads groupSizes[group] bits and stores member m at bit position base+m. It
 * then moves base on by groupWidth(group), so positions past a group's size stay untouched. Each
 * stored bit is set or cleared, so the target arrays end up matching the input rather than keeping
 * earlier values. The result is the offset after both sets.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class BitFlagReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int version, int size, int index) {
        // Flags are packed eight to a byte, lowest bit first.
        int bit = 0;
        int base = 0;

        for (int group = 0; group < 100; group++) {
            for (int member = 0; member < BitUtil.groupSizes[group]; member++) {
                // Example: for bit 3 the mask is 1 << 3 = 8, so an input byte 0x0A has this flag
                // set.
                if ((ByteUtils.readUnsignedByte(data, offset) & 1 << bit) != 0) {
                    // Position base+member is split into a byte index and a bit within it, e.g.
                    // position 13 lands in byte 1, bit 5.
                    BitUtil.flagBitsA[(base + member) / 8] |= 1 << (base + member) % 8;
                } else {
                    BitUtil.flagBitsA[(base + member) / 8] &= ~(1 << (base + member) % 8);
                }

                bit++;
                // After eight bits the reader moves to the next input byte and restarts at bit 0.
                if (bit >= 8) {
                    bit = 0;
                    offset += 1;
                }
            }

            base += BitUtil.groupWidth(group);
        }

        bit = 0;
        base = 0;
        // The second set starts one byte past the current offset, however many bits of the current
        // byte the first set used.
        offset += 1;

        for (int group = 0; group < 100; group++) {
            for (int member = 0; member < BitUtil.groupSizes[group]; member++) {
                if ((ByteUtils.readUnsignedByte(data, offset) & 1 << bit) != 0) {
                    BitUtil.flagBitsB[(base + member) / 8] |= 1 << (base + member) % 8;
                } else {
                    BitUtil.flagBitsB[(base + member) / 8] &= ~(1 << (base + member) % 8);
                }

                bit++;
                if (bit >= 8) {
                    bit = 0;
                    offset += 1;
                }
            }

            base += BitUtil.groupWidth(group);
        }

        // The extra byte keeps the same rule: the next field starts one byte past the byte holding
        // the last flag.
        return offset + 1;
    }
}
