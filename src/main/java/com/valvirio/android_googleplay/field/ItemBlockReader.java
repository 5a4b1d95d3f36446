/*
 * Reads one block of entries into ActorRegistry.extraRequests and storage, starting at slot index.
 * A call with index 0 first clears 300 slots and resets the count, so later calls with higher
 * indexes append. One unsigned count byte precedes the entries, and ItemListReader.readItem
 * decodes each entry.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class ItemBlockReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int version, int size, int index) {
        if (index == 0) {
            for (int k = 0; k < 300; k++) {
                ActorRegistry.extraRequests[k] = null;
            }

            ActorRegistry.extraRequestCount = 0;
        }

        short block = ByteUtils.readUnsignedByte(data, offset);
        // Rejects a negative index or a count that would run past the array: with a length of 300
        // and index 280, at most 20 entries fit.
        if (index < 0 || block > ActorRegistry.extraRequests.length - index) {
            return -1;
        }
        // The running count grows by this block's size, so it totals all blocks read since index
        // 0.
        ActorRegistry.extraRequestCount += block;
        // The game's storage list holds the same monsters.
        ActorRegistry.storageCount = ActorRegistry.extraRequestCount;
        offset++;

        for (int k = 0; k < block; k++) {
            PendingRequest item = new PendingRequest();
            ActorRegistry.extraRequests[k + index] = item;
            offset = ItemListReader.readItem(data, offset, item);
            // Each slot in storage gets the entry derived from the request stored at the same
            // position.
            ActorRegistry.storage[k + index] = ActorRegistry.entryOf(item);
            if (offset < 0) {
                offset = -1;
                break;
            }
        }

        return offset;
    }
}
