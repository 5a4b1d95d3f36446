/*
 * Reads a one-byte count and that many per-group byte values into scriptIds, which
 * SpriteIndexReader later walks. When the list differs from the expected layout, events 150, 151
 * and 152 are queued.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class ScriptTableReader extends DataReader {
    public static int[] scriptIds;

    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        short count = ByteUtils.readUnsignedByte(data, offset++);
        scriptIds = new int[count];
        for (int i = 0; i < count; i++) {
            scriptIds[i] = ByteUtils.readUnsignedByte(data, offset++);
        }

        // A match needs exactly 200 entries, each equal to BitUtil.groupWidth(i); any other length
        // or any differing entry queues the three events.
        boolean queued = count != 200;
        if (!queued) {
            for (int i = 0; i < count; i++) {
                if (scriptIds[i] != BitUtil.groupWidth(i)) {
                    queued = true;
                    break;
                }
            }
        }

        if (queued) {
            ActorRegistry.queueEvent(150);
            for (int i = 151; i < 153; i++) {
                ActorRegistry.queueEvent(i);
            }
        }

        return offset;
    }
}
