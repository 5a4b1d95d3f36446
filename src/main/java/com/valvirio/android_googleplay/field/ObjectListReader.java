/*
 * Reads a one-byte count, then that many items through ItemListReader.readItem into
 * ActorRegistry.partyMembers and party starting at index 15. partyMemberCount grows by the count
 * and partyCount is recomputed from it. Returns the offset past the last item, or -1 if an item
 * fails to parse.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class ObjectListReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        short count = ByteUtils.readUnsignedByte(data, offset);
        ActorRegistry.partyMemberCount += count;
        ActorRegistry.partyCount = ActorRegistry.requestCount + ActorRegistry.partyMemberCount;
        int index = 15;
        int readOffset = offset + 1;
        // Fills indices 15 through count + 14; a count of 3 fills 15, 16 and 17.
        while (index < count + 15) {
            PendingRequest member = new PendingRequest();
            ActorRegistry.partyMembers[index] = member;
            readOffset = ItemListReader.readItem(data, readOffset, member);
            // The entry is stored before the failure check, so an item that fails to parse still
            // occupies its slot.
            ActorRegistry.party[index] = ActorRegistry.entryOf(member);
            if (readOffset < 0) {
                readOffset = -1;
                break;
            }
            index++;
        }
        return readOffset;
    }
}
