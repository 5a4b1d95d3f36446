/*
 * Consumes a four-byte big-endian size header from a stream and wraps the remaining bytes in a
 * GZIPInputStream; close then closes that wrapper, ignores any IOException and clears the
 * reference.
 */
package com.brimeza;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class SizedGzipInputStream {
  public int uncompressedSize;
  public GZIPInputStream gzip;
  
  public SizedGzipInputStream(InputStream is) throws IOException {
		uncompressedSize = 0;
		
		// a 4-byte big-endian size header precedes the gzip data
		for (int i = 0; i < 4; ++i)
		{
			uncompressedSize <<= 8;
			uncompressedSize |= is.read();
		}
		
		gzip = new GZIPInputStream(is);
	}

	public final void close() {
		try {
			gzip.close();
		} catch (IOException e) {
		}
		gzip = null;
	}
}
