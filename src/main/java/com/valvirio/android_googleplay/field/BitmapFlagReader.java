/*
 * Reads a group count and one entry count per group, then two packed bit streams, copying each bit
 * into BitUtil.flagBitsA and then BitUtil.flagBitsB. Bits are taken from the lowest bit of each
 * byte upward. Entries of a group are placed at a base that advances by BitUtil.groupWidth of that
 * group, not by the stored count, so positions past a group's stored count keep their previous
 * values.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class BitmapFlagReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        short groupCount = ByteUtils.readUnsignedByte(data, offset);
        offset++;
        int[] counts = new int[groupCount];
        for (int i = 0; i < groupCount; i++) {
            counts[i] = ByteUtils.readUnsignedByte(data, offset++);
        }

        int bitIndex = 0;
        int base = 0;
        for (int group = 0; group < groupCount; group++) {
            for (int entry = 0; entry < counts[group]; entry++) {
                // Tests bit bitIndex of the current byte; the tenth entry read uses bit 1 of the
                // second stream byte.
                if ((ByteUtils.readUnsignedByte(data, offset) & 1 << bitIndex) != 0) {
                    // The target position splits into a byte index and a bit within it: position
                    // 13 sets bit 5 of byte 1.
                    BitUtil.flagBitsA[(base + entry) / 8] |= 1 << (base + entry) % 8;
                } else {
                    BitUtil.flagBitsA[(base + entry) / 8] &= ~(1 << (base + entry) % 8);
                }

                bitIndex++;
                if (bitIndex >= 8) {
                    bitIndex = 0;
                    offset++;
                }
            }
            base += BitUtil.groupWidth(group);
        }

        bitIndex = 0;
        base = 0;
        // Moves to the next byte so stream B starts on a byte boundary; with this step each stream
        // takes total/8 + 1 bytes, so 16 bits take 3 bytes and 5 bits take 1.
        offset++;
        for (int group = 0; group < groupCount; group++) {
            for (int entry = 0; entry < counts[group]; entry++) {
                if ((ByteUtils.readUnsignedByte(data, offset) & 1 << bitIndex) != 0) {
                    BitUtil.flagBitsB[(base + entry) / 8] |= 1 << (base + entry) % 8;
                } else {
                    BitUtil.flagBitsB[(base + entry) / 8] &= ~(1 << (base + entry) % 8);
                }

                bitIndex++;
                if (bitIndex >= 8) {
                    bitIndex = 0;
                    offset++;
                }
            }
            base += BitUtil.groupWidth(group);
        }

        // Applies the same trailing advance to stream B, so the returned offset follows the same
        // total/8 + 1 rule.
        offset++;
        return offset;
    }
}
