/*
 * Reads 25 entries into row index of ActorRegistry's four entry tables. Each entry is a four-byte
 * int, another int, a signed byte and an int, 13 bytes in all, so one call consumes 325 bytes.
 * index picks the row and must be within those tables' bounds.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class TableReader2 extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int version, int size, int index) {
        for (int k = 0; k < 25; k++) {
            ActorRegistry.entryIdsA[index][k] = ByteUtils.readInt(data, offset);
            offset += 4;
            ActorRegistry.entryIdsB[index][k] = ByteUtils.readInt(data, offset);
            offset += 4;
            ActorRegistry.entryBytes[index][k] = ByteUtils.readByte(data, offset);
            offset += 1;
            ActorRegistry.entryValues[index][k] = ByteUtils.readInt(data, offset);
            offset += 4;
        }

        return offset;
    }
}
