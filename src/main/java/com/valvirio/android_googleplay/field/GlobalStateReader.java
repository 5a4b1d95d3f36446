/*
 * Reads a short global state record: one byte and three ints that are read and discarded, then a
 * retry flag, two per-player stat pairs and an enabled flag.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class GlobalStateReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        // The returned values are unused; these four reads only move the offset past their fields.
        ByteUtils.readUnsignedByte(data, offset);
        offset++;

        ByteUtils.readInt(data, offset);
        offset += 4;
        ByteUtils.readInt(data, offset);
        offset += 4;
        ByteUtils.readInt(data, offset);
        offset += 4;
        BattleController.retryFlag = ByteUtils.readUnsignedByte(data, offset++);
        for (int i = 0; i < 2; i++) {
            // Each of the two players takes a 4-byte value into stat slot 14, then a byte into
            // slot 15.
            BattleController.playerStats[i][14] = ByteUtils.readInt(data, offset);
            offset += 4;
            BattleController.playerStats[i][15] = ByteUtils.readUnsignedByte(data, offset++);
        }
        ActorRegistry.enabled = ByteUtils.readUnsignedByte(data, offset++) != 0;

        return offset;
    }
}
