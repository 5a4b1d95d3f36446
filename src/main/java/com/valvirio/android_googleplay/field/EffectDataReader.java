/*
 * Fills the FullSnapshot fields from one record: header values, look and stat arrays, four
 * length-prefixed byte blocks, item pairs, totals and an 84-byte reserved tail. controlMode is
 * stored as state, and when it is 1 the three lookA values are left as they were. A block length
 * that is negative or larger than the bytes left returns -1, leaving every field read before it in
 * place. finish() recomputes PartyData type scores and then queues event 39.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class EffectDataReader extends FullSnapshot {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        int start = offset;
        // state must be set here, before the lookA loop, because that loop tests it.
        state = controlMode;
        gameMode = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        mapId = ByteUtils.readInt(data, offset);
        offset += 4;

        for (int i = 0; i < 3; i++) {
            // The offset still advances 4 bytes when a value is skipped, so later fields stay at
            // the same positions whatever controlMode is.
            if (state != 1) {
                lookA[i] = ByteUtils.readInt(data, offset);
            }
            offset += 4;
        }

        for (int i = 0; i < 4; i++) {
            lookB[i] = ByteUtils.readByte(data, offset++);
        }

        direction = ByteUtils.readInt(data, offset);
        offset += 4;

        for (int i = 0; i < 6; i++) {
            statsA[i] = ByteUtils.readShort(data, offset);
            offset += 2;
        }
        for (int i = 0; i < 6; i++) {
            statsB[i] = ByteUtils.readShort(data, offset);
            offset += 2;
        }
        for (int i = 0; i < 6; i++) {
            statsC[i] = ByteUtils.readByte(data, offset++);
        }

        windowColor = ByteUtils.readUnsignedByte(data, offset++);
        battleBg = ByteUtils.readUnsignedByte(data, offset++);
        battleMusic = ByteUtils.readUnsignedByte(data, offset++);

        encounterRate = ByteUtils.readInt(data, offset);
        offset += 4;
        music = ByteUtils.readInt(data, offset);
        offset += 4;
        weather = ByteUtils.readUnsignedByte(data, offset++);

        partyA = ByteUtils.readByte(data, offset++);
        partyB = ByteUtils.readByte(data, offset++);
        flagMode = ByteUtils.readUnsignedByte(data, offset++);
        flagData = ByteUtils.readInt(data, offset);
        offset += 4;

        timeOfDay = ByteUtils.readInt(data, offset);
        offset += 4;
        playTime = ByteUtils.readInt(data, offset);
        offset += 4;

        // Each block is a 4-byte length then that many bytes; a length exactly equal to the bytes
        // remaining passes the check.
        int len1 = ByteUtils.readInt(data, offset);
        offset += 4;
        if (len1 < 0 || len1 > data.length - offset) {
            return -1;
        }
        scriptData = new byte[len1];
        ByteUtils.copyArray(scriptData, 0, data, offset, len1);
        offset += len1;

        int len2 = ByteUtils.readInt(data, offset);
        offset += 4;
        if (len2 < 0 || len2 > data.length - offset) {
            return -1;
        }
        battleData = new byte[len2];
        ByteUtils.copyArray(battleData, 0, data, offset, len2);
        offset += len2;

        for (int i = 0; i < 3; i++) {
            itemsA[i] = ByteUtils.readUnsignedByte(data, offset++);
            itemsB[i] = ByteUtils.readUnsignedByte(data, offset++);
        }

        slot = ByteUtils.readByte(data, offset++);
        count = ByteUtils.readUnsignedByte(data, offset++);
        level = ByteUtils.readUnsignedByte(data, offset++);
        flag = ByteUtils.readByte(data, offset++);

        score = ByteUtils.readInt(data, offset);
        offset += 4;
        time = ByteUtils.readInt(data, offset);
        offset += 4;
        money = ByteUtils.readInt(data, offset);
        offset += 4;

        int len3 = ByteUtils.readInt(data, offset);
        offset += 4;
        if (len3 < 0 || len3 > data.length - offset) {
            return -1;
        }
        mapData = new byte[len3];
        ByteUtils.copyArray(mapData, 0, data, offset, len3);
        offset += len3;

        int len4 = ByteUtils.readInt(data, offset);
        offset += 4;
        if (len4 < 0 || len4 > data.length - offset) {
            return -1;
        }
        eventData = new byte[len4];
        ByteUtils.copyArray(eventData, 0, data, offset, len4);
        offset += len4;

        version = ByteUtils.readInt(data, offset);
        offset += 4;
        // The offset is not advanced after this copy; the result below is computed from start
        // instead.
        ByteUtils.copyArray(reserved, 0, data, offset, 84);
        // The record always occupies a fixed 1994 bytes.
        return start + 1994;
    }

    @Override
    public final void finish() {
        // Type scores are recomputed before event 39 is queued.
        PartyData.computeTypeScores();
        ActorRegistry.queueEvent(39);
    }
}
