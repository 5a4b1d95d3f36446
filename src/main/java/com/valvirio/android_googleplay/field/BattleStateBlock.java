/*
 * Reads a fixed 40-byte block of ten ints in order: four into FieldMap.flagsBuffer, one into
 * switchBits and five into partyCounts.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class BattleStateBlock extends BlockParser {
    @Override
    public final int readBody(byte[] data, int offset, int compressFlag, int size, int mode) {
        int pos = offset;
        for (int i = 0; i < 4; i++) {
            FieldMap.flagsBuffer[i] = ByteUtils.readInt(data, pos);
            pos += 4;
        }
        // The bound i <= 0 makes this loop run exactly once.
        for (int i = 0; i <= 0; i++) {
            FieldMap.switchBits[i] = ByteUtils.readInt(data, pos);
            pos += 4;
        }
        for (int i = 0; i < 5; i++) {
            FieldMap.partyCounts[i] = ByteUtils.readInt(data, pos);
            pos += 4;
        }
        return pos;
    }
}
