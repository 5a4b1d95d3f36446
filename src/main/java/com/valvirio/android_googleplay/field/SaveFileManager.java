/*
 * Stores one save slot in a private app file of exactly 2000 bytes, named by the MD5 hex of the
 * slot number. saveData writes a valid flag, a 16-bit time seed, the payload length, the payload
 * and a one-byte checksum, then XORs every byte except the seed with a java.util.Random stream
 * built from that seed. loadData reads the seed back, undoes the XOR and checks the flag and
 * checksum. ensureSaveFile writes an empty slot when the file is absent or has another size. Every
 * call on one instance reuses the same digest, Random and buffers.
 */
package com.valvirio.android_googleplay.field;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Random;

public final class SaveFileManager {

    private MessageDigest digest;
    private Random random;
    private StringBuilder builder;
    /**
     * Holds one whole 2000-byte file image while it is built or read.
     */
    private byte[] saveBuffer;
    /**
     * The last successful loadData result; it is set to null at the start of each load.
     */
    private byte[] cachedData;
    /**
     * Key bytes drawn from the seed; its length of 2000 sets the period of the key.
     */
    private byte[] scratchBuffer;
    private byte[] keyBytes;

    public SaveFileManager() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
        }

        random = new Random();
        builder = new StringBuilder();
        saveBuffer = new byte[2000];
        cachedData = null;
        scratchBuffer = new byte[2000];
        keyBytes = new byte[16];
    }

    /**
     * The low 16 bits of the clock, 0 to 65535, so the seed fits the two seed bytes and reads back
     * unchanged.
     */
    private static int currentTimeSeed() {
        return (int) (System.currentTimeMillis() & 65535L);
    }

    /**
     * Example: bytes 0x01 and 0x02 read with length 2 give 258. Each byte is masked, so length 1
     * gives 0 to 255.
     */
    private static int readBigEndian(byte[] data, int offset, int length) {
        int value = 0;

        for (int end = offset + length; offset < end; ++offset) {
            value = value << 8 | data[offset] & 255;
        }

        return value;
    }

    // The file name is the hex MD5 of the slot number repeated four times.
    private String buildFileName(int slot) {
        // Example: slot 1 fills keyBytes with 00 00 00 01 four times before hashing. Each digest
        // byte then becomes two lowercase hex digits, so the name has 32 characters.
        clearBytes(keyBytes, 16);
        writeBigEndian(keyBytes, 0, 4, slot);
        writeBigEndian(keyBytes, 4, 4, slot);
        writeBigEndian(keyBytes, 8, 4, slot);
        writeBigEndian(keyBytes, 12, 4, slot);

        try {
            digest.reset();
            digest.update(keyBytes, 0, 16);
            digest.digest(keyBytes, 0, 16);
        } catch (Exception ex) {
        }

        builder.setLength(0);

        for (int i = 0; i < 16; ++i) {
            builder.append(String.format("%02x", Byte.valueOf(keyBytes[i])));
        }

        return builder.toString();
    }

    private void xorScramble(int seed, byte[] bytes, int offset, int length) {
        // Random with a fixed seed yields the same bytes every time, so applying this twice with
        // one seed restores the data. keyIndex restarts at 0 on each call, so bytes 0 and 3 use
        // the same key byte.
        random.setSeed((long) seed);
        int keyIndex = 0;
        random.nextBytes(scratchBuffer);

        for (int end = offset + length; offset < end; ++offset) {
            bytes[offset] = (byte) (bytes[offset] ^ scratchBuffer[keyIndex]);
            ++keyIndex;
            if (keyIndex >= scratchBuffer.length) {
                keyIndex = 0;
            }
        }

    }

    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }

    }

    private static void closeFlushQuietly(OutputStream stream) {
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (Exception ex) {
            }
        }

    }

    private static void clearBytes(byte[] data, int length) {
        int end = 0 + length;

        for (int i = 0; i < end; ++i) {
            data[i] = 0;
        }

    }

    /**
     * Writes the lowest length bytes of value, most significant first; e.g. seed 0x1234 at offset
     * 1 with length 2 gives 0x12 then 0x34.
     */
    private static void writeBigEndian(byte[] data, int offset, int length, int value) {
        for (int i = offset + length - 1; i >= offset; --i) {
            data[i] = (byte) (value & 255);
            value >>= 8;
        }

    }

    private static void copyBytes(byte[] dst, int dstOffset, byte[] src, int length) {
        System.arraycopy(src, 0, dst, dstOffset, length);
    }

    // File layout: byte 0 valid flag, bytes 1-2 seed (stored in clear), bytes 3-4 payload length,
    // then the payload and a one-byte checksum; everything except the seed is XOR-scrambled.
    public final boolean ensureSaveFile(Context context, int slot) {
        // Only a file of exactly 2000 bytes counts as present; a failure to open also counts as
        // absent.
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean result = true;

        boolean valid;
        try {
            fis = context.openFileInput(this.buildFileName(slot));
            int available1 = fis.available();
            valid = available1 == 2000;
        } catch (Exception ex) {
            valid = false;
        } finally {
            closeQuietly(fis);
        }

        // The blank image has flag 0, so loadData returns null for it until saveData runs. The
        // method returns false only if writing fails.
        if (valid != true) {
            try {
                fos = context.openFileOutput(this.buildFileName(slot), 0);
                int seed = currentTimeSeed();
                clearBytes(this.saveBuffer, 2000);
                writeBigEndian(this.saveBuffer, 1, 2, seed);
                this.xorScramble(seed, this.saveBuffer, 0, 1);
                this.xorScramble(seed, this.saveBuffer, 3, 1997);
                fos.write(this.saveBuffer, 0, 2000);
            } catch (Exception ex) {
                result = false;
            } finally {
                closeFlushQuietly(fos);
            }
        }

        return result;
    }

    /**
     * The payload goes at offset 5 and the checksum right after it, so length can be at most 1994.
     * A larger length makes the copy or the checksum write throw, and the method returns false.
     */
    public final boolean saveData(Context context, int slot, byte[] data, int length) {
        boolean result = true;
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput(this.buildFileName(slot), 0);
            int seed = currentTimeSeed();
            clearBytes(this.saveBuffer, 2000);
            writeBigEndian(this.saveBuffer, 0, 1, 1);
            writeBigEndian(this.saveBuffer, 1, 2, seed);
            writeBigEndian(this.saveBuffer, 3, 2, length);
            copyBytes(this.saveBuffer, 5, data, length);
            byte checksum = 0;

            int i;
            // The checksum is the byte sum, wrapping modulo 256, of the header and payload; e.g.
            // length 2 covers bytes 0 to 6 and stores the sum at index 7.
            int payloadLen = readBigEndian(this.saveBuffer, 3, 2) + 5 + 0;
            for (i = 0; i < payloadLen; ++i) {
                checksum = (byte) (checksum + this.saveBuffer[i]);
            }

            this.saveBuffer[i] = checksum;
            // Byte 0 and bytes 3 to 1999 are scrambled; bytes 1 and 2 stay clear so loadData can
            // read the seed before unscrambling.
            this.xorScramble(seed, this.saveBuffer, 0, 1);
            this.xorScramble(seed, this.saveBuffer, 3, 1997);
            fos.write(this.saveBuffer, 0, 2000);
        } catch (Exception ex) {
            result = false;
        } finally {
            closeFlushQuietly(fos);
        }

        return result;
    }

    /**
     * Returns null when the file is missing, is not 2000 bytes, has flag 0 or fails the checksum.
     * On success the array has length plus 6 bytes: the 5-byte header, the payload from offset 5,
     * and the checksum.
     */
    public final byte[] loadData(Context context, int slot) {
        byte[] result = null;
        if (this.cachedData != null) {
            this.cachedData = null;
        }

        FileInputStream fis = null;

        try {
            fis = context.openFileInput(this.buildFileName(slot));
            if (fis.available() != 2000) {
                return result;
            }

            fis.read(this.saveBuffer, 0, 2000);
            int seed = readBigEndian(this.saveBuffer, 1, 2);
            this.xorScramble(seed, this.saveBuffer, 0, 1);
            this.xorScramble(seed, this.saveBuffer, 3, 1997);
            if (readBigEndian(this.saveBuffer, 0, 1) != 0) {
                byte checksum = 0;

                int payloadLen = readBigEndian(this.saveBuffer, 3, 2) + 5 + 0;
                int i;
                for (i = 0; i < payloadLen; ++i) {
                    checksum = (byte) (checksum + this.saveBuffer[i]);
                }

                if (checksum == this.saveBuffer[i]) {
                    payloadLen = readBigEndian(this.saveBuffer, 3, 2) + 5 + 1;
                    this.cachedData = new byte[payloadLen];
                    copyBytes(this.cachedData, 0, this.saveBuffer, payloadLen);
                    return this.cachedData;
                }

                return result;
            }

            return result;
        } catch (Exception ex) {
            return result;
        } finally {
            closeQuietly(fis);
        }
    }

}
