/*
 * Java front end for the native library sqmkex: the static block loads it on first use of the
 * class, each static method passes its arguments on to a Ugh method and returns its result, and
 * the constructor calls Ugh.thx.
 */
package net.ixvatro.sqmk.android.lib.utils;

import java.io.InputStream;
import java.io.OutputStream;

public final class NativeBridge {
  public static long copyWithListener(InputStream sourceStream, OutputStream targetStream, NetReadEventListener eventListener) {
    return Ugh.pgr2(sourceStream, targetStream, eventListener, 8, true);
  }

  static {
    System.loadLibrary("sqmkex");
  }

  public NativeBridge() {
    Ugh.thx();
  }

  public static String transformString(String transformMe) {
    return Ugh.www(transformMe);
  }

  public static void transferBytes(byte[] pushBuffer, InputStream sourceStream, OutputStream targetStream) {
    Ugh.kwsk(pushBuffer, sourceStream, targetStream);
  }

  public static void transferBytesLimited(byte[] pushBuffer, InputStream sourceStream, OutputStream targetStream, long limitLength) {
    Ugh.ktkr(pushBuffer, sourceStream, targetStream, limitLength);
  }
}
