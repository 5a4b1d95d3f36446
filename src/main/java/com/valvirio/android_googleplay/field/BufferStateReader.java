/*
 * Reads a saved battle buffer into BattleFlow statics: a signed 16-bit size and, when it is
 * non-zero, a rank, a count, a key and then size bytes of payload.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class BufferStateReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        short size = ByteUtils.readShort(data, offset);
        offset += 2;

        // A zero size resets the saved fields to their empty values, key -1 and data null, and
        // reads nothing more.
        if (size == 0) {
            BattleFlow.savedRank = 0;
            BattleFlow.savedCount = 0;
            BattleFlow.savedKey = -1;
            BattleFlow.savedData = null;
        } else {
            BattleFlow.savedRank = ByteUtils.readShort(data, offset);
            offset += 2;
            BattleFlow.savedCount = ByteUtils.readUnsignedByte(data, offset++);
            BattleFlow.savedKey = ByteUtils.readShort(data, offset);
            offset += 2;
            // A negative size or one longer than the bytes left returns -1 before allocating;
            // rank, count and key have already been stored by then.
            if (size < 0 || size > data.length - offset) {
                return -1;
            }
            BattleFlow.savedData = new byte[size];
            ByteUtils.copyArray(BattleFlow.savedData, 0, data, offset, size);
            offset += size;
        }

        return offset;
    }
}
