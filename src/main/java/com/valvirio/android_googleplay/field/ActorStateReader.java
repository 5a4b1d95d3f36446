/*
 * Loads the shared party record from a byte stream: five 4-byte totals, then four members each
 * with a 4-byte id, two length-prefixed strings decoded by ServerUtil.decodeSjis and five one-byte
 * stats, then three id and level byte pairs. The dirty flag is cleared before parsing and set
 * again only after the last field, so it is true only once a full record has been read.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class ActorStateReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        PartyRecord party = ActorRegistry.partyRecord;
        party.dirty = false;

        party.setGold(ByteUtils.readInt(data, offset));
        offset += 4;
        party.setPlayTime(ByteUtils.readInt(data, offset));
        offset += 4;
        party.setSteps(ByteUtils.readInt(data, offset));
        offset += 4;
        party.setBattles(ByteUtils.readInt(data, offset));
        offset += 4;
        party.setSaveCount(ByteUtils.readInt(data, offset));
        offset += 4;

        for (int i = 0; i < 4; i++) {
            party.setMemberId(i, ByteUtils.readInt(data, offset));
            offset += 4;
            // Each string length prefix is one unsigned byte, so a string spans 0 to 255 bytes; a
            // prefix of 5 consumes 1 + 5 bytes.
            int nameLen = ByteUtils.readUnsignedByte(data, offset++);
            party.memberNames[i] = ServerUtil.decodeSjis(data, offset, nameLen);
            offset += nameLen;
            int titleLen = ByteUtils.readUnsignedByte(data, offset++);
            party.memberTitles[i] = ServerUtil.decodeSjis(data, offset, titleLen);
            offset += titleLen;
            party.setMemberLevel(i, ByteUtils.readUnsignedByte(data, offset++));
            party.setMemberHp(i, ByteUtils.readUnsignedByte(data, offset++));
            party.setMemberMp(i, ByteUtils.readUnsignedByte(data, offset++));
            party.setMemberExp(i, ByteUtils.readUnsignedByte(data, offset++));
            party.setMemberJob(i, ByteUtils.readUnsignedByte(data, offset++));
        }

        for (int i = 0; i < 3; i++) {
            party.setPartyId(i, ByteUtils.readUnsignedByte(data, offset++));
            party.setPartyLevel(i, ByteUtils.readUnsignedByte(data, offset++));
        }

        party.dirty = true;
        // The mode terms cancel, so this is the offset just past the last party pair.
        return offset - mode + mode;
    }
}
