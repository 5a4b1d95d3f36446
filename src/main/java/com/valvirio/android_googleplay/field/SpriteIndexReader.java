/*
 * Reads 16-bit counts into ActorRegistry.items in the group order set by
 * ScriptTableReader.scriptIds, which must already be loaded. Its static cursors persist between
 * calls, so one table can arrive in several chunks; a call with controlMode 0 starts again from
 * the first group.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class SpriteIndexReader extends DataReader {
    private static int tableIndex;
    private static int entryIndex;
    private static int baseOffset;

    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        if (controlMode == 0) {
            tableIndex = 0;
            entryIndex = 0;
            baseOffset = 0;
        }
        // Each entry takes 2 bytes, so an odd trailing byte is left unread: a length of 7 reads 3
        // entries.
        int remaining = length / 2;
        while (tableIndex < ScriptTableReader.scriptIds.length) {
            while (entryIndex < ScriptTableReader.scriptIds[tableIndex] && remaining > 0) {
                ActorRegistry.items[baseOffset + entryIndex].count = ByteUtils.readShort(data, offset);
                offset += 2;
                remaining--;
                entryIndex++;
            }
            // Stopping here keeps tableIndex and entryIndex where they are, so the next call
            // resumes partway through the group.
            if (remaining <= 0) {
                break;
            }
            // Item positions advance by the group's full width, not by the number of entries read,
            // as in the other group readers.
            baseOffset += BitUtil.groupWidth(tableIndex);
            entryIndex = 0;
            tableIndex++;
        }
        return offset;
    }
}
