/*
 * A static cursor over one shared byte array. setBuffer installs the array and resets position to
 * zero. The read methods decode big-endian numbers and length-prefixed strings, advancing position
 * as they go, and release drops the array. Because buffer and position are static, only one stream
 * can be read at a time, and setBuffer must come before any read.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;

public final class ByteStream {
    static byte[] buffer;
    public static int position;

    public static byte readByte() {
        return (byte)(buffer[position++] & 255);
    }

    /**
     * Reads at the given offset without moving position; a length of zero or less yields an empty
     * string without touching the buffer.
     */
    public static String readString(int offset, int length) {
        return length <= 0 ? "" : ServerUtil.decodeSjis(buffer, offset, length);
    }

    public static void setBuffer(byte[] data) {
        ByteStream.buffer = data;
        ByteStream.position = 0;
    }

    /**
     * Copies length bytes out of the buffer and advances position past them.
     */
    public static byte[] readBytes(int length) {
        byte[] result = new byte[length];
        ByteUtils.copyArray(result, 0, ByteStream.buffer, ByteStream.position, length);
        ByteStream.position += length;
        return result;
    }

    public static String readStringUtf(int offset, int length) {
        return length <= 0 ? "" : ServerUtil.decodeUtf8(buffer, offset, length);
    }

    public static short readShort() {
        // Big-endian, high byte first: bytes 0x12 0x34 give 0x1234, and 0xFF 0xFE give -2 once
        // cast to short.
        return (short)((buffer[ByteStream.position++] & 255) << 8 | buffer[ByteStream.position++] & 255);
    }

    public static void skip(int length) {
        ByteStream.position += length;
    }

    public static int readInt() {
        // Big-endian: bytes 01 02 03 04 give 0x01020304.
        return (buffer[ByteStream.position++] & 255) << 24
                | (buffer[ByteStream.position++] & 255) << 16
                | (buffer[ByteStream.position++] & 255) << 8
                | buffer[ByteStream.position++] & 255;
    }

    public static String readPrefixedString() {
        // The string is a two-byte big-endian length followed by that many bytes, which
        // ServerUtil.decodeSjis decodes.
        short shortLength = ByteStream.readShort();
        String result;
        if (shortLength != 0) {
            result = ServerUtil.decodeSjis(ByteStream.buffer, ByteStream.position, shortLength);
        } else {
            result = "";
        }

        // Position moves past the text as well as the prefix, so the next read starts right after
        // the string.
        ByteStream.position = ByteStream.position + shortLength;
        return result;
    }

    public static String readPrefixedStringUtf() {
        short shortLength = ByteStream.readShort();
        String result;
        if (shortLength != 0) {
            result = ServerUtil.decodeUtf8(ByteStream.buffer, ByteStream.position, shortLength);
        } else {
            result = "";
        }

        ByteStream.position = ByteStream.position + shortLength;
        return result;
    }

    /**
     * Both fields are reset, so a later read needs a new setBuffer call.
     */
    public static void release() {
        ByteStream.buffer = null;
        ByteStream.position = 0;
    }
}
