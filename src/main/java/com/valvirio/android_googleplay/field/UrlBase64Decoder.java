/*
 * Decodes base64url text, using the alphabet with '-' and '_', into bytes, and carries per-entry
 * fields, including the title that EntryList.getLabel reads.
 */
package com.valvirio.android_googleplay.field;

import java.io.ByteArrayOutputStream;

final class UrlBase64Decoder {
    String name;
    String title;
    byte[] data;
    String label;
    String text;
    int count;
    int kind;

    /**
     * Every four characters give three bytes, written after the second, third and fourth; a final
     * group of two or three characters gives one or two bytes, and '.' ends the input. Example:
     * values 16, 20, 8 give bytes 65 and 66. Any exception, such as from null input, makes it
     * return null.
     */
    public static byte[] decode(String input) {
        byte[] result = null;
        try {
            int carry = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int len = input.length();
            for (int index = 0; index < len; index++) {
                char ch = input.charAt(index);
                if (ch == '.') {
                    break;
                }
                int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".indexOf(ch);
                switch (index % 4) {
                    case 0:
                        carry = (value << 2) & 252;
                        break;
                    case 1:
                        out.write((value >> 4) & 3 | carry);
                        carry = (value << 4) & 240;
                        break;
                    case 2:
                        out.write((value >> 2) & 15 | carry);
                        carry = (value << 6) & 192;
                        break;
                    case 3:
                        carry |= value & 63;
                        out.write(carry);
                        break;
                    default:
                        break;
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            return result;
        }
    }
}
