/*
 * Loads ActorRegistry.counters from one size byte followed by that many shorts, with change
 * tracking off while the values are set.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class IdTextBlock extends BlockParser {
    @Override
    public final int readBody(byte[] data, int offset, int compressFlag, int size, int mode) {
        int pos = offset;
        IntList list = ActorRegistry.counters;
        list.trackChanges = false;
        list.size = ByteUtils.readUnsignedByte(data, pos);
        int pos2 = pos + 1;
        // With a size of 0 the values array is left as it was and only the size byte is consumed.
        if (list.size > 0) {
            list.values = new int[list.size];
            for (int i = 0; i < list.size; i++) {
                list.setValue(i, ByteUtils.readShort(data, pos2));
                pos2 += 2;
            }
        }
        int end = offset + (pos2 - offset);
        list.trackChanges = true;
        return end;
    }
}
