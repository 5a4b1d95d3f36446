/*
 * Writes a populated save record as payload text, checks the text's length and characters, then
 * reads it back field by field; a second test checks that the encoder's '.' padding decodes.
 */
package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A save record written as purchase payload text and read back (SaveCodec, ByteUtils). */
public class SaveRecordTextTest {

    @Test
    public void recordSurvivesTheTextForm() {
        SaveRecord2 record = new SaveRecord2();
        record.name = "device-key";
        // Eight distinct bytes, so any byte-order slip on the way back changes the value.
        record.timestamp = 0x0123456789ABCDEFL;
        record.version = -2;
        // Above 65535, so a field cut to 16 bits would fail the check.
        record.score = 70000;
        record.rank = 200;
        record.flags = 0x1234;
        record.slot = 3;
        record.path = "a/b";
        String text = record.toBytes();
        // URL-safe alphabet, '.' for padding: 1 + 10 + 24 + 3 = 38 bytes give 52 characters.
        assertEquals(52, text.length());
        assertTrue(text.matches("[A-Za-z0-9_.-]+"));

        SaveRecord2 read = new SaveRecord2();
        read.fromString(text);
        assertEquals("device-key", read.name);
        assertEquals(0x0123456789ABCDEFL, read.timestamp);
        assertEquals(-2, read.version);
        assertEquals(70000, read.score);
        assertEquals(200, read.rank);
        assertEquals(0x1234, read.flags);
        assertEquals(3, read.slot);
        assertEquals("a/b", read.path);
    }

    @Test
    public void paddingMatchesTheDecoder() {
        // Two input bytes fill three characters, and one '.' completes the four-character group.
        assertEquals("TWE.", SaveCodec.encode(new byte[] {'M', 'a'}));
        assertEquals("Ma", new String(UrlBase64Decoder.decode("TWE.")));
    }
}
