/*
 * Static helpers over byte arrays and the runtime. Big-endian readers turn one to four bytes into
 * ints or shorts. Thin wrappers cover array copy, the clock, garbage collection and one shared
 * random generator. A CRC-32 routine builds its 256-entry lookup table on its first call and keeps
 * it in a public static field for every later call.
 */
package app.game;

import java.util.Random;

public final class ByteUtils
{

    public final static byte readByte(byte array[], int index)
    {
        return array[index];
    }

    public static final void collectGarbage()
    {
        System.gc();
    }

    public final static int nextRandomInt()
    {
        return random.nextInt();
    }

    public final static void setRandomSeed(long seed)
    {
        random.setSeed(seed);
    }

    private static Random random = new Random();

    /**
     * Big-endian: bytes 12 34 56 78 (hex) give 0x12345678. Each byte is masked after shifting, so
     * the sign extension of a negative byte cannot spill into the higher bits.
     */
    public static final int readInt(byte src[], int offset) {
        return (src[offset + 0] << 24) & 0xff000000 | (src[offset + 1] << 16) & 0xff0000 | (src[offset + 2] << 8) & 0xff00 | src[offset + 3] & 0xff;
    }

    /**
     * Three bytes, big-endian, so the result always lies from 0 to 0xFFFFFF and is never negative.
     */
    public static final int readInt24(byte src[], int offset) {
        return (src[offset + 0] << 16) & 0xff0000 | (src[offset + 1] << 8) & 0xff00 | src[offset + 2] & 0xff;
    }

    public static final short readShort(byte src[], int offset) {
        return (short)((src[offset + 0] << 8) & 0xff00 | src[offset + 1] & 0xff);
    }

    /**
     * Big-endian, 0 to 65535: bytes FF FE (hex) give 65534, where readShort gives -2.
     */
    public static final int readUnsignedShort(byte src[], int offset) {
        return (src[offset + 0] << 8) & 0xff00 | src[offset + 1] & 0xff;
    }

    public static final short readUnsignedByte(byte src[], int offset) {
        return (short)(src[offset + 0] & 0xff);
    }
    
    /**
     * Takes the destination first, which is the reverse of System.arraycopy, and passes the
     * arguments on with the source first.
     */
    public final static void copyArray(
        Object destinationArray,
        int destinationOffset,
        Object sourceArray,
        int sourceOffset,
        int length)
    {
        System.arraycopy(
            sourceArray,
            sourceOffset,
            destinationArray,
            destinationOffset,
            length);
    }

    public final static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * Null until the first crc32 call fills it. It is public, so any non-null array stored here is
     * used as the table by every later checksum.
     */
    public static long[] crcTable = null;

    public static long crc32(byte target[], int offset, int length) {
        if (crcTable == null) {
            crcTable = new long[256];
            for (int n = 0; n < 256; ++n) {
                long value = n;
                for (int k = 0; k < 8; ++k) {
                    if ((value & 1L) != 0L) {
                        // 0xEDB88320 is the reflected polynomial of standard CRC-32. Each table
                        // entry is byte n after eight shift-and-xor steps.
                        value = (value >> 1) ^ 0xedb88320L;
                    } else {
                        value >>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        // Starts from all ones and is inverted at the end, as standard CRC-32 does. The long holds
        // an unsigned 32-bit value, so results run from 0 to 0xFFFFFFFF, and a length of 0 returns
        // 0.
        long crc = 0xffffffffL;
        
        for (int index = offset, limit = offset + length; index < limit; ++index) {
            crc = (crc >> 8) ^ crcTable[(int)((target[index] ^ crc) & 0xffL)];
        }

        return crc ^ 0xffffffffL;
    }
}
