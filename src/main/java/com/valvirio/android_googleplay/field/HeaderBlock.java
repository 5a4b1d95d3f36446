/*
 * Reads the three-byte header block: a skipped byte, the vibration setting and the pending battle
 * phase, after resetting ActorRegistry.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class HeaderBlock extends BlockParser {
    @Override
    public final int readBody(byte[] data, int offset, int compressFlag, int size, int mode) {
        int s = offset;
        ByteUtils.readByte(data, s);
        ActorRegistry.reset();
        int pos = s + 1;
        ActorRegistry.vibrationEnabled = ByteUtils.readUnsignedByte(data, pos) != 0;
        int next = pos + 1;
        if (mode == 0) {
            BattleState.pendingPhase = ByteUtils.readUnsignedByte(data, next);
        } else {
            // When mode is not 0, the byte is an index into this table, so 3 gives phase 4; an
            // index of 8 or more fails the block.
            int[] phases = new int[]{0, 2, 2, 4, 4, 6, 6, 7};
            short index = ByteUtils.readUnsignedByte(data, next);
            if (index >= phases.length) {
                return -1;
            }
            BattleState.pendingPhase = phases[index];
        }
        return next + 1;
    }
}
