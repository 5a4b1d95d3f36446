/*
 * Keeps eight static byte-array slots shared by the whole program, each filled by its own setter
 * and read back by its matching getter. The first four setters always copy from index 0 of the
 * source, while the last four take a start offset. clearBuffers empties every slot at once. No
 * order of calls is enforced: a getter returns null until its setter has run, and again after
 * clearBuffers.
 */
package com.valvirio.android_googleplay.dqmw;

import app.game.ByteUtils;

public final class ResourceLoader
{
	/**
	 * Every slot stays null until its setter runs, and becomes null again after clearBuffers.
	 */
	private static byte[] bufferA = null;
	private static byte[] bufferB = null;
	private static byte[] bufferC = null;
	private static byte[] bufferD = null;
	private static byte[] bufferE = null;
	private static byte[] bufferF = null;
	private static byte[] bufferG = null;
	private static byte[] bufferH = null;

	/**
	 * Drops the references to all eight arrays at once, so any getter called afterwards returns
	 * null until its setter is called again.
	 */
	public static void clearBuffers()
	{
		bufferA = null;
		bufferB = null;
		bufferC = null;
		bufferD = null;
		bufferE = null;
		bufferF = null;
		bufferG = null;
		bufferH = null;
	}

	public static void setFirstBuffer(final byte[] source, final int length)
	{
		// A new array is allocated on every call, so the slot never shares the caller's source
		// array, and a second call replaces the previous array.
		bufferA = new byte[length];
		ByteUtils.copyArray(bufferA, 0, source, 0, length);
	}
	public static void setSecondBuffer(final byte[] source, final int length)
	{
		bufferB = new byte[length];
		ByteUtils.copyArray(bufferB, 0, source, 0, length);
	}
	public static void setThirdBuffer(final byte[] source, final int length)
	{
		bufferC = new byte[length];
		ByteUtils.copyArray(bufferC, 0, source, 0, length);
	}
	public static void setFourthBuffer(final byte[] source, final int length)
	{
		bufferD = new byte[length];
		ByteUtils.copyArray(bufferD, 0, source, 0, length);
	}
	public static void setFifthBuffer(final byte[] source, final int offset, final int length)
	{
		// Unlike the first four setters, the copy starts at offset in source. A length of 0 stores
		// an empty array rather than null.
		bufferE = new byte[length];
		ByteUtils.copyArray(bufferE, 0, source, offset, length);
	}
	public static void setSixthBuffer(final byte[] source, final int offset, final int length)
	{
		bufferF = new byte[length];
		ByteUtils.copyArray(bufferF, 0, source, offset, length);
	}
	public static void setSeventhBuffer(final byte[] source, final int offset, final int length)
	{
		bufferG = new byte[length];
		ByteUtils.copyArray(bufferG, 0, source, offset, length);
	}
	public static void setEighthBuffer(final byte[] source, final int offset, final int length)
	{
		bufferH = new byte[length];
		ByteUtils.copyArray(bufferH, 0, source, offset, length);
	}

	/**
	 * Returns the stored array itself rather than a copy, so callers that write into it change
	 * what every later getter call sees.
	 */
	public static byte[] getFirstBuffer()
	{
		return bufferA;
	}
	public static byte[] getSecondBuffer()
	{
		return bufferB;
	}
	public static byte[] getThirdBuffer()
	{
		return bufferC;
	}
	public static byte[] getFourthBuffer()
	{
		return bufferD;
	}
	public static byte[] getFifthBuffer()
	{
		return bufferE;
	}
	public static byte[] getSixthBuffer()
	{
		return bufferF;
	}
	public static byte[] getSeventhBuffer()
	{
		return bufferG;
	}
	public static byte[] getEighthBuffer()
	{
		return bufferH;
	}
}
