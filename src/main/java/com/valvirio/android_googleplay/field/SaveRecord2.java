/*
 * Packs a save record's name, timestamp, version, score, rank, flags, slot and path into a byte
 * layout and back. toBytes writes the fields in a fixed order and hands the bytes to
 * SaveCodec.encode. fromString decodes its input with UrlBase64Decoder and reads the fields back
 * in that same order.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

public final class SaveRecord2
{
    String name;
    long timestamp;
    int version;
    int score;
    int rank;
    int flags;
    int slot;
    String path;
    /** The store's product id of the purchase: the one launched and the one a bought item must carry. */
    String purchaseKey;

    public final String toBytes() {
        final byte[] bytes = this.name.getBytes();
        // Size of everything except the path bytes: length byte, name, 8 for timestamp, 4 version,
        // 4 score, 1 rank, 2 flags, 4 slot, 1 path length. For a 3-byte name that is 28, so the
        // path starts at 28.
        final int n = 1 + bytes.length + 8 + 4 + 4 + 1 + 2 + 4 + 1;
        final byte[] bytes2 = this.path.getBytes();
        final byte[] array = new byte[n + bytes2.length];
        SaveCodec.writeByte(array, 0, bytes.length);
        ByteUtils.copyArray(array, 1, bytes, 0, bytes.length);
        int n2 = 1 + bytes.length + 0;
        SaveCodec.writeLong(array, n2, this.timestamp);
        n2 += 8 + 0;
        SaveCodec.writeInt(array, n2, this.version);
        n2 += 4 + 0;
        SaveCodec.writeInt(array, n2, this.score);
        n2 += 4 + 0;
        SaveCodec.writeByte(array, n2, this.rank);
        n2 += 1 + 0;
        SaveCodec.writeShort(array, n2, this.flags);
        n2 += 2 + 0;
        SaveCodec.writeInt(array, n2, this.slot);
        // The path's length byte follows the 4-byte slot at n2 + 4, and the path bytes follow it.
        SaveCodec.writeByte(array, n2 + 4 + 0, bytes2.length);
        ByteUtils.copyArray(array, n2 + 4 + 1 + 0, bytes2, 0, bytes2.length);
        return SaveCodec.encode(array);
    }

    public final void fromString(final String s) {
        final byte[] decoded = UrlBase64Decoder.decode(s);
        // Name and path each carry a one-byte length that is read as unsigned, so only strings of
        // up to 255 bytes come back whole.
        final byte[] array = new byte[ByteUtils.readUnsignedByte(decoded, 0)];
        ByteUtils.copyArray(array, 0, decoded, 1, array.length);
        this.name = new String(array, 0, array.length);
        int n = 0 + 1 + array.length;
        this.timestamp = SaveCodec.readLong(decoded, n);
        n += 8 + 0;
        this.version = ByteUtils.readInt(decoded, n);
        n += 4 + 0;
        this.score = ByteUtils.readInt(decoded, n);
        n += 4 + 0;
        this.rank = ByteUtils.readUnsignedByte(decoded, n);
        n += 1 + 0;
        this.flags = ByteUtils.readShort(decoded, n);
        n += 2 + 0;
        this.slot = ByteUtils.readInt(decoded, n);
        final byte[] array2 = new byte[ByteUtils.readUnsignedByte(decoded, n + 4 + 0)];
        ByteUtils.copyArray(array2, 0, decoded, n + 4 + 1 + 0, array2.length);
        this.path = new String(array2, 0, array2.length);
    }
}
