package net.ixvatro.sqmk.android.lib.utils;

/**
 * Progress of a stream copy (NativeBridge.copyWithListener). total is -1 when the length is not
 * known; percent then stays 0 until the copy ends with 100.
 */
public interface NetReadEventListener {
  void onProgress(long read, long total, int percent);
}
