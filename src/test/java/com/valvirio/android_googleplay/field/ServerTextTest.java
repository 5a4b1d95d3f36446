package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The protocol's text codecs, read back by the game's own stream reader. */
public class ServerTextTest {

    /** A two-byte length followed by the text, as the save and reply blocks carry names. */
    private static byte[] prefixed(byte[] text) {
        byte[] block = new byte[text.length + 2];
        block[0] = (byte) (text.length >> 8);
        block[1] = (byte) text.length;
        System.arraycopy(text, 0, block, 2, text.length);
        return block;
    }

    @Test
    public void namesRoundTripThroughTheStreamReader() {
        ByteStream.setBuffer(prefixed(ServerUtil.encodeSjis("スライムA")));
        assertEquals("スライムA", ByteStream.readPrefixedString());
        assertEquals(2 + 9, ByteStream.position);

        ByteStream.setBuffer(prefixed(ServerUtil.encodeUtf8("ドラキー")));
        assertEquals("ドラキー", ByteStream.readPrefixedStringUtf());
        assertEquals(2 + 12, ByteStream.position);
    }

    @Test
    public void nameLimitCountsShiftJisBytes() {
        // The name checks allow 10 encoded bytes: five full-width or ten half-width characters.
        assertEquals(10, ServerUtil.encodeSjis("ゴーレムＸ").length);
        assertEquals(10, ServerUtil.encodeSjis("abcdefghij").length);
        assertEquals(11, ServerUtil.encodeSjis("ゴーレムＸa").length);
    }

    @Test
    public void md5CoversOnlyTheGivenLength() {
        byte[] block = {'a', 'b', 'c', 'x', 'y'};
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ServerUtil.md5Hex(block, 3));
    }
}
