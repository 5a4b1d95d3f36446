/*
 * Reads the slot tables into PartyData.slotCounts and ActorRegistry.slotBytes, followed by a
 * 4-byte ActorRegistry.baseTime.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class TableReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        // Below mode 2 the count is fixed at 25 and no count byte is present; from mode 2 up it is
        // read from the first byte.
        int count = mode < 2 ? 25 : ByteUtils.readUnsignedByte(data, offset++);
        for (int i = 0; i < count; i++) {
            PartyData.slotCounts[i] = ByteUtils.readUnsignedByte(data, offset++);
        }
        for (int i = 0; i < count; i++) {
            ActorRegistry.slotBytes[i] = (byte) ByteUtils.readUnsignedByte(data, offset++);
        }
        int value = ByteUtils.readInt(data, offset);
        offset += 4;
        ActorRegistry.baseTime = value;
        return offset;
    }
}
