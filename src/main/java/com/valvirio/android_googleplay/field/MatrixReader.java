/*
 * Reads PartyData.typeTable and colorTable cell by cell, a type byte followed by a color byte.
 * Rows 0 and 1 are always read, which takes 12 bytes. A version of 2 or higher also reads rows 2
 * and 3, for 24 bytes in all. Otherwise those rows keep their current values.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class MatrixReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int version, int size, int index) {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                PartyData.typeTable[row][col] = ByteUtils.readUnsignedByte(data, offset);
                offset += 1;
                PartyData.colorTable[row][col] = ByteUtils.readUnsignedByte(data, offset);
                offset += 1;
            }
        }

        if (version >= 2) {
            for (int row = 2; row < 4; row++) {
                for (int col = 0; col < 3; col++) {
                    PartyData.typeTable[row][col] = ByteUtils.readUnsignedByte(data, offset);
                    offset += 1;
                    PartyData.colorTable[row][col] = ByteUtils.readUnsignedByte(data, offset);
                    offset += 1;
                }
            }
        }

        return offset;
    }
}
