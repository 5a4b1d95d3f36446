package com.valvirio.android_googleplay.field;

/**
 * What one save slot may still receive: a count and a size. A negative maximum means no room, so
 * a consumed entry refuses every later request.
 */
final class LimitEntry
{
	public int maxCount;
	public int maxSize;

	public final void consume()
	{
		maxCount = -1;
		maxSize = -1;
	}
}
