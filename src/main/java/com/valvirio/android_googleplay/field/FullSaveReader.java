/*
 * Parses one save record into the FullSnapshot fields that apply later writes out. Fields are read
 * in a fixed order and width. Four variable-length byte blocks (script, battle, map, event) each
 * have a four-byte length prefix that is checked by fits before copying. Any negative or oversized
 * length returns -1 at once. On success the return value is start plus 1994, whatever the blocks
 * consumed. finish calls PartyData.computeTypeScores and then ActorRegistry.clearEntries(39).
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class FullSaveReader extends FullSnapshot {
    @Override
    public final int read(byte[] data, int offset, int version, int size, int index) {
        final int start = offset;
        // Because state is 0 for this record, the state != 1 test in the lookA loop passes and all
        // three values are read.
        state = 0;
        gameMode = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        mapId = ByteUtils.readInt(data, offset);
        offset += 4;

        for (int k = 0; k < 3; k++) {
            if (state != 1) {
                lookA[k] = ByteUtils.readInt(data, offset);
            }

            // The offset moves four bytes whether or not the value is stored, which keeps every
            // later field aligned.
            offset += 4;
        }

        for (int k = 0; k < 4; k++) {
            lookB[k] = ByteUtils.readByte(data, offset);
            offset += 1;
        }

        direction = ByteUtils.readInt(data, offset);
        offset += 4;

        for (int k = 0; k < 6; k++) {
            statsA[k] = ByteUtils.readShort(data, offset);
            offset += 2;
        }

        for (int k = 0; k < 6; k++) {
            statsB[k] = ByteUtils.readShort(data, offset);
            offset += 2;
        }

        for (int k = 0; k < 6; k++) {
            statsC[k] = ByteUtils.readByte(data, offset);
            offset += 1;
        }

        windowColor = ByteUtils.readShort(data, offset);
        offset += 2;
        battleBg = ByteUtils.readShort(data, offset);
        offset += 2;
        battleMusic = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        encounterRate = ByteUtils.readInt(data, offset);
        offset += 4;
        music = ByteUtils.readInt(data, offset);
        offset += 4;
        weather = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        partyA = ByteUtils.readByte(data, offset);
        offset += 1;
        partyB = ByteUtils.readByte(data, offset);
        offset += 1;
        flagMode = ByteUtils.readUnsignedByte(data, offset);
        offset += 1;
        flagData = ByteUtils.readInt(data, offset);
        offset += 4;
        timeOfDay = ByteUtils.readInt(data, offset);
        offset += 4;
        playTime = ByteUtils.readInt(data, offset);
        offset += 4;

        // This first length prefix follows 84 bytes of fixed fields counted from start.
        int scriptLen = ByteUtils.readInt(data, offset);
        offset += 4;
        // Example: a length of 100 with 60 bytes left after offset fails, and the record is
        // rejected before any array is allocated.
        if (!fits(data, offset, scriptLen)) {
            return -1;
        }
        scriptData = new byte[scriptLen];
        ByteUtils.copyArray(scriptData, 0, data, offset, scriptLen);
        offset += scriptLen;

        int battleLen = ByteUtils.readInt(data, offset);
        offset += 4;
        if (!fits(data, offset, battleLen)) {
            return -1;
        }
        battleData = new byte[battleLen];
        ByteUtils.copyArray(battleData, 0, data, offset, battleLen);
        offset += battleLen;

        for (int k = 0; k < 3; k++) {
            itemsA[k] = ByteUtils.readUnsignedByte(data, offset);
            offset += 1;
            itemsB[k] = ByteUtils.readUnsignedByte(data, offset);
            offset += 1;
        }

        slot = ByteUtils.readByte(data, offset);
        offset += 1;
        count = ByteUtils.readShort(data, offset);
        offset += 2;
        level = ByteUtils.readShort(data, offset);
        offset += 2;
        flag = ByteUtils.readByte(data, offset);
        offset += 1;
        score = ByteUtils.readInt(data, offset);
        offset += 4;
        time = ByteUtils.readInt(data, offset);
        offset += 4;
        money = ByteUtils.readInt(data, offset);
        offset += 4;

        int mapLen = ByteUtils.readInt(data, offset);
        offset += 4;
        if (!fits(data, offset, mapLen)) {
            return -1;
        }
        mapData = new byte[mapLen];
        ByteUtils.copyArray(mapData, 0, data, offset, mapLen);
        offset += mapLen;

        int eventLen = ByteUtils.readInt(data, offset);
        offset += 4;
        if (!fits(data, offset, eventLen)) {
            return -1;
        }
        eventData = new byte[eventLen];
        ByteUtils.copyArray(eventData, 0, data, offset, eventLen);
        offset += eventLen;

        this.version = ByteUtils.readInt(data, offset);
        offset += 4;
        // The 203 reserved bytes are copied last; the offset is not advanced further because the
        // return value is computed from start.
        ByteUtils.copyArray(reserved, 0, data, offset, 203);
        // The record always occupies a fixed 1994 bytes.
        return start + 1994;
    }

    private static boolean fits(byte[] data, int offset, int length) {
        // Subtracting instead of adding offset + length avoids int overflow when a huge length is
        // read.
        return length >= 0 && length <= data.length - offset;
    }

    @Override
    public final void finish() {
        PartyData.computeTypeScores();
        ActorRegistry.clearEntries(39);
    }
}
