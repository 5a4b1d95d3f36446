/*
 * Reads a stream into text and makes hex digests: md5Hex and sha256Hex hash ISO-8859-1 bytes,
 * sha256ShiftJis hashes a Shift_JIS form with multibyte characters replaced, and all three format
 * through toHex.
 */
package net.ixvatro.sqmk.android.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {
  private static Boolean cachedBoolean = null;

  /**
   * Reads to end of stream in 1024-byte chunks, then decodes with the named charset; any read or
   * decoding failure, an unknown charset included, yields "" instead of an exception, and the
   * stream is left open.
   */
  public static final String readToString(InputStream stream, String encoding) {
    byte[] buffer = new byte[1024];
    int bytesRead;
    String resultString = "";

    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      while((bytesRead = stream.read(buffer)) >= 0) {
        outputStream.write(buffer, 0, bytesRead);
      }
      resultString = outputStream.toString(encoding);
    } catch (Exception e) {}

    return resultString;
  }

	/**
	 * Characters outside ISO-8859-1 become '?' before hashing; unlike the SHA-256 helpers,
	 * failures reach the caller.
	 */
	public static final String md5Hex(String message) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(message.getBytes("ISO-8859-1"));
		return toHex(md);
	}

  private static final String toHex(MessageDigest digest) {
    StringBuilder b = new StringBuilder();
    // digest() finishes and resets the MessageDigest; & 0xFF maps signed bytes to 0–255 and single
    // digits are padded, e.g. 0x0A gives "0a", so MD5 yields 32 and SHA-256 64 hex characters.
    for (byte bits : digest.digest()) {
      String hex = Integer.toHexString(bits & 0xFF);
      if (hex.length() < 2) hex = "0" + hex;
      b.append(hex);
    }
    return b.toString();
  }

  /**
   * Returns null rather than throwing if hashing fails.
   */
  public static final String sha256Hex(String message) {
    String hexString = null;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(message.getBytes("ISO-8859-1"));
      hexString = toHex(digest);
    } catch (Exception e) {}
    return hexString;
  }

  public static final String sha256ShiftJis(String message) {
    String hexString = null;

    try {
      MessageDigest digest = MessageDigest.getInstance ("SHA-256");

      byte[] messageBytes = message.getBytes("Shift_JIS");
      ByteArrayOutputStream messageStream = new ByteArrayOutputStream();

      // Bytes 0x00–0x7E are kept; a lead byte in 0x80–0xA0 or 0xE0–0xFF becomes one '?' and its
      // trail byte is skipped, and 0x7F or 0xA1–0xDF becomes '?'. So "a" plus one two-byte
      // character hashes as "a?"; failure returns null.
      for (int i = 0; i < messageBytes.length; ++i) {
        if (messageBytes[i] >= 0x00 && messageBytes[i] <= 0x7e) {
          messageStream.write(messageBytes[i]);
        } else if ((messageBytes[i] >= (byte)0x80 && messageBytes[i] <= (byte)0xa0) ||
                   (messageBytes[i] >= (byte)0xe0 && messageBytes[i] < 0x00)) {
          messageStream.write(0x3f);
          i++;
        } else {
          messageStream.write(0x3f);
        }
      }
      messageStream.close();

      byte[] cleanMessage = messageStream.toByteArray();
      digest.update(cleanMessage);
      hexString = toHex(digest);
    } catch (Exception e) {}
    return hexString;
  }
}
