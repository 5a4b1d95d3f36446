/*
 * Fills the shared save record from its shorter layout: kind, rank, count, a 64-bit timestamp,
 * mode, status and three strings with one-byte length prefixes. initialized is false while fields
 * are written and true only after the last string. Fields absent from this layout get fixed
 * values: score -1, flags 0 and an empty name.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class NamedEntryReader extends DataReader {
    @Override
    public final int read(byte[] data, int offset, int mode, int length, int controlMode) {
        SaveRecord record = ActorRegistry.saveRecord;
        record.initialized = false;

        record.setKind(ByteUtils.readUnsignedByte(data, offset));
        offset++;
        record.setRank(ByteUtils.readInt(data, offset));
        offset += 4;
        record.setScore(-1);
        record.setCount(ByteUtils.readUnsignedByte(data, offset));
        offset++;
        // The first int gives the high 32 bits and the second the low 32; masking the second with
        // 0xFFFFFFFFL keeps its sign from filling the high half, so high 1 and low -1 give
        // 0x1FFFFFFFF.
        record.setTimestamp((long) ByteUtils.readInt(data, offset + 0) << 32 | (ByteUtils.readInt(data, offset + 4) & 0xFFFFFFFFL));
        offset += 8;
        record.setMode(ByteUtils.readUnsignedByte(data, offset));
        offset++;
        record.setStatus(ByteUtils.readShort(data, offset));
        offset += 2;
        record.setFlags(0);
        record.name = "";

        int captionLen = ByteUtils.readUnsignedByte(data, offset++);
        record.caption = ServerUtil.decodeSjis(data, offset, captionLen);
        offset += captionLen;

        int detailLen = ByteUtils.readUnsignedByte(data, offset++);
        record.detail = ServerUtil.decodeSjis(data, offset, detailLen);
        offset += detailLen;

        int noteLen = ByteUtils.readUnsignedByte(data, offset++);
        record.note = ServerUtil.decodeSjis(data, offset, noteLen);
        offset += noteLen;

        record.initialized = true;
        // The mode terms cancel, so this is the offset just past the note string.
        return offset - mode + mode;
    }
}
