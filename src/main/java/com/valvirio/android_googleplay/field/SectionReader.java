/*
 * Updates one 411-byte slot of ActorRegistry.facilityData, slot controlMode, starting at byte 87 +
 * controlMode * 411. The flag byte facilityData[controlMode] and mode choose among three paths:
 * clear the slot, copy length bytes, or copy a fixed 379 bytes with an extra blanking step.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class SectionReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        // Flag 0 clears the whole slot and skips length bytes of input unread.
        if (ActorRegistry.facilityData[controlMode] == 0) {
            // Slot 2 starts at 2 * 411 + 87 = 909.
            int clearOffset = controlMode * 411 + 87;
            for (int i = 0; i < 411; i++) {
                ActorRegistry.facilityData[clearOffset + i] = 0;
            }
            offset += length;
        } else if (mode >= 2) {
            int target = controlMode * 411 + 87;
            ByteUtils.copyArray(ActorRegistry.facilityData, target, data, offset, length);
            offset += length;
        } else {
            // Below mode 2 only 379 bytes are copied, leaving the last 32 bytes of the slot as
            // they were.
            ByteUtils.copyArray(ActorRegistry.facilityData, controlMode * 411 + 87, data, offset, 379);
            offset += 379;
            if (ActorRegistry.facilityData[controlMode] == 1) {
                // Skip three length-prefixed fields, then blank the 32 bytes that follow.
                int section = controlMode * 411 + 87;
                int uiActions = section + 23;
                int uiTab = uiActions + ByteUtils.readByte(ActorRegistry.facilityData, uiActions) + 2;
                int uiExtra = uiTab + ByteUtils.readByte(ActorRegistry.facilityData, uiTab) + 24;
                // With length bytes 3, 4 and 5 the offsets are section + 28, section + 56 and
                // section + 138, so bytes section + 138 to section + 169 are blanked.
                int dispatch = uiExtra + ByteUtils.readByte(ActorRegistry.facilityData, uiExtra) + 77;
                int end = dispatch + 32;
                for (int i = dispatch; i < end; i++) {
                    // Storing -1 sets each of the 32 bytes to 0xFF.
                    ActorRegistry.facilityData[i] = -1;
                }
            }
        }
        return offset;
    }
}
