package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import java.util.Base64;

/**
 * Writes save-record fields big-endian, the order ByteUtils reads them back in, and turns a
 * record into text: URL-safe Base64 padded with '.', which UrlBase64Decoder reads.
 */
final class SaveCodec
{
	public static void writeByte(byte[] data, int offset, int value)
	{
		data[offset] = (byte) value;
	}

	public static void writeShort(byte[] data, int offset, int value)
	{
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	public static void writeInt(byte[] data, int offset, int value)
	{
		writeShort(data, offset, value >> 16);
		writeShort(data, offset + 2, value);
	}

	public static void writeLong(byte[] data, int offset, long value)
	{
		writeInt(data, offset, (int) (value >> 32));
		writeInt(data, offset + 4, (int) value);
	}

	public static long readLong(byte[] data, int offset)
	{
		return (long) ByteUtils.readInt(data, offset) << 32 | ByteUtils.readInt(data, offset + 4) & 0xffffffffL;
	}

	/** Three bytes give four characters; "Ma" gives "TWE.". */
	public static String encode(byte[] data)
	{
		return Base64.getUrlEncoder().encodeToString(data).replace('=', '.');
	}
}
