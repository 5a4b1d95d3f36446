/*
 * Copies a fixed 12 bytes into the start of ActorRegistry.facilityData and returns the offset just
 * past them.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class ByteBlockReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        ByteUtils.copyArray(ActorRegistry.facilityData, 0, data, offset, 12);
        return offset + 12;
    }
}
