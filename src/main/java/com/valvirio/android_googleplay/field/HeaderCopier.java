/*
 * Copies 29 bytes unchanged into ActorRegistry.facilityData and returns the offset just past them.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class HeaderCopier extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int version, int size, int index) {
        ByteUtils.copyArray(ActorRegistry.facilityData, 0, data, offset, 29);
        return offset + 29;
    }
}
