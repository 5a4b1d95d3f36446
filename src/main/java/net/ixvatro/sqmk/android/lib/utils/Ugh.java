package net.ixvatro.sqmk.android.lib.utils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The native side of NativeBridge, in libsqmkex (loaded by NativeBridge's static block, so these
 * are only reached through NativeBridge).
 */
final class Ugh {
  /** Copies source to target, reporting to listener (may be null); returns the byte count. */
  static native long pgr2(InputStream source, OutputStream target, NetReadEventListener listener, int bufferKb, boolean flush);

  static native void thx();

  static native String www(String text);

  static native void kwsk(byte[] key, InputStream source, OutputStream target);

  static native void ktkr(byte[] key, InputStream source, OutputStream target, long limitLength);
}
