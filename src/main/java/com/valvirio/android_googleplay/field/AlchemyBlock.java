/*
 * Reads the alchemy history block: one unsigned count byte, then that many two-byte values stored
 * into AlchemyController.history.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class AlchemyBlock extends BlockParser {
    @Override
    public final int readBody(byte[] data, int offset, int compressFlag, int size, int mode) {
        int pos = offset;
        short count = ByteUtils.readUnsignedByte(data, pos);
        // A count larger than the array yields -1, which parse reports as a block error.
        if (count > AlchemyController.history.length) {
            return -1;
        }
        AlchemyController.historyCount = count;
        int pos2 = pos + 1;
        for (int i = 0; i < AlchemyController.historyCount; i++) {
            AlchemyController.history[i] = ByteUtils.readShort(data, pos2);
            pos2 += 2;
        }
        return pos2;
    }
}
