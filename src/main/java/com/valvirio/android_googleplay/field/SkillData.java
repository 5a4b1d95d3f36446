/*
 * Holds a name and 45 shorts and converts them to and from a length-prefixed byte record: one
 * length byte, the encoded name, then the 45 values.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

final class SkillData {
    String name = "";
    short[] values = new short[45];

    public SkillData() {
    }

    public final int getSize() {
        // For a name that encodes to 6 bytes the record is 90 + 1 + 6 = 97 bytes, which matches
        // what writeTo returns.
        return 45 * 2 + 1 + ServerUtil.encodeSjis(name).length;
    }

    public final int writeTo(byte[] buffer, int offset) {
        byte[] encoded = ServerUtil.encodeSjis(name);
        int len = ServerUtil.encodeSjis(name).length;
        SaveCodec.writeByte(buffer, offset, len);
        int pos = offset + 1;
        ByteUtils.copyArray(buffer, pos, encoded, 0, len);
        pos += len;
        for (int i = 0; i < 45; i++) {
            SaveCodec.writeShort(buffer, pos, values[i]);
            pos += 2;
        }
        return pos - offset;
    }

    public final int readFrom(byte[] buffer, int offset, boolean utf8) {
        int pos = offset;
        short len = ByteUtils.readUnsignedByte(buffer, pos);
        pos += 1;
        // The flag chooses only how the name is decoded; the layout read is the same either way.
        if (utf8) {
            name = ServerUtil.decodeUtf8(buffer, pos, (int) len);
        } else {
            name = ServerUtil.decodeSjis(buffer, pos, (int) len);
        }
        pos += len;
        for (int i = 0; i < 45; i++) {
            values[i] = ByteUtils.readShort(buffer, pos);
            pos += 2;
        }
        return pos - offset;
    }
}
