/*
 * Reads one unsigned byte per member of each of 100 BitUtil groups into
 * ActorRegistry.items[...].count. Item positions follow the same group layout as the flag bits:
 * base advances by groupWidth(group), not by the number of bytes read. BitUtil.refresh runs once
 * after all counts are stored.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class FlagCountReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int version, int size, int index) {
        int itemBase = 0;
        for (int group = 0; group < 100; group++) {
            for (int member = 0; member < BitUtil.groupSizes[group]; member++) {
                ActorRegistry.items[itemBase + member].count = ByteUtils.readUnsignedByte(data, offset);
                offset += 1;
            }

            itemBase += BitUtil.groupWidth(group);
        }

        BitUtil.refresh();
        return offset;
    }
}
