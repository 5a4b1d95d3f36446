/*
 * Reads an 11-row flag grid into ActorRegistry.flagGrid, one byte per cell, with size / 11 columns
 * per row. It counts the nonzero cells of each row into rowCounts and their sum into totalFlags,
 * then calls ActorRegistry.rebuildIndex once the counts are complete.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class GridReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int version, int size, int index) {
        ActorRegistry.totalFlags = 0;

        for (int row = 0; row < 11; row++) {
            ActorRegistry.rowCounts[row] = 0;

            // Integer division: a size of 60 gives 5 columns, so only 55 bytes are read and the
            // last 5 are left unconsumed.
            for (int col = 0; col < size / 11; col++) {
                ActorRegistry.flagGrid[row][col] = (byte)ByteUtils.readUnsignedByte(data, offset);
                offset += 1;
                if (ActorRegistry.flagGrid[row][col] != 0) {
                    ActorRegistry.rowCounts[row]++;
                }
            }

            ActorRegistry.totalFlags += ActorRegistry.rowCounts[row];
        }

        ActorRegistry.rebuildIndex();
        return offset;
    }
}
