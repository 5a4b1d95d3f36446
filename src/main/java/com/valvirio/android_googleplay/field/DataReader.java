package com.valvirio.android_googleplay.field;

/**
 * A save section read in the block frame BlockParser checks: a version byte (0 = the block was
 * never written, one byte long), a 4-byte body size, the body, then a sum byte. read(label, ...)
 * returns the offset after the section, or -1.
 */
abstract class DataReader extends BlockParser {
    /**
     * Reads the body at offset. version is the block's first byte and size its body size; index is
     * the slot or mode the caller passes. Returns the offset after what was read, or -1.
     */
    public abstract int read(byte[] data, int offset, int version, int size, int index);

    @Override
    public final int readBody(byte[] data, int offset, int compressFlag, int size, int mode) {
        return read(data, offset, compressFlag, size, mode);
    }

    public final int read(String label, byte[] data, int offset) {
        return parse(label, data, offset, 0);
    }

    public final int read(String label, byte[] data, int offset, int index) {
        return parse(label, data, offset, index);
    }
}
