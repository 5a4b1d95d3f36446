/*
 * Reads a group count and per-group entry counts, then one unsigned byte per entry into
 * ActorRegistry.items counts. Each group starts at a base that advances by BitUtil.groupWidth, and
 * BitUtil.refresh runs once all counts are stored.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class StepTableReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        short groupCount = ByteUtils.readUnsignedByte(data, offset);
        offset++;
        int[] counts = new int[groupCount];
        for (int i = 0; i < groupCount; i++) {
            counts[i] = ByteUtils.readUnsignedByte(data, offset++);
        }

        int base = 0;
        for (int group = 0; group < groupCount; group++) {
            for (int entry = 0; entry < counts[group]; entry++) {
                ActorRegistry.items[base + entry].count = ByteUtils.readUnsignedByte(data, offset++);
            }
            base += BitUtil.groupWidth(group);
        }

        BitUtil.refresh();
        return offset;
    }
}
