/*
 * Holds a table of reward entries parsed from a byte buffer into parallel arrays indexed by entry.
 * Each entry has two values, a time, minutes left, a type, optional text and an optional
 * type-specific blob, plus a display label and amount built from that blob. readHeader or
 * readEntries first drops the previous arrays and then allocates new ones of length count; only
 * readEntries also fills them. markDone flags one entry and recomputes initialCount, and
 * formatTime renders an entry's minutes for display.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;

final class EventTable
{
	int version = 0;
	int totalSize = 0;
	boolean isFull = false;
	/**
	 * Count taken from the data; unlike count it is never capped, and markDone uses the difference
	 * between the two to count entries that were not loaded.
	 */
	private int maxCount = 0;
	int count = 0;
	/**
	 * Starts equal to maxCount; after markDone it is the number of entries not yet done, counting
	 * any entries past count as not done.
	 */
	int initialCount = 0;
	/**
	 * Every array below has length count, and all of them stay null while count is 0 or below.
	 */
	boolean done[] = null;
	int valueA[] = null;
	int valueB[] = null;
	int times[] = null;
	int minutes[] = null;
	int types[] = null;
	String texts[] = null;
	byte blobs[][] = null;
	String names[] = null;
	int sizes[] = null;
	int colors[] = null;

	public EventTable() {}

	// Reads the header and allocates at most 100 entries; returns the header length.
	public final int readHeader(byte[] data)
	{
		// Per-entry references are nulled before the arrays themselves using the old count, so
		// this must run before count is overwritten.
		for (int i = 0; i < count; i++)
		{
			texts[i] = null;
			blobs[i] = null;
			names[i] = null;
		}
		done = null;
		valueA = null;
		valueB = null;
		times = null;
		minutes = null;
		types = null;
		texts = null;
		blobs = null;
		names = null;
		sizes = null;
		colors = null;
		// The header fields sit at fixed positions 3, 7, 11 and 12 of data.
		version = ByteUtils.readInt(data, 3);
		totalSize = ByteUtils.readInt(data, 7);
		isFull = ByteUtils.readUnsignedByte(data, 11) != 0;
		maxCount = ByteUtils.readInt(data, 12);
		// Example: maxCount 150 gives count 100, while initialCount stays 150.
		count = maxCount > 100 ? 100 : maxCount;
		initialCount = maxCount;
		// With count 0 or negative the arrays stay null, and every loop over count then does
		// nothing.
		if (count > 0)
		{
			done = new boolean[count];
			valueA = new int[count];
			valueB = new int[count];
			times = new int[count];
			minutes = new int[count];
			types = new int[count];
			texts = new String[count];
			blobs = new byte[count][];
			names = new String[count];
			sizes = new int[count];
			colors = new int[count];
		}
		return 13;
	}

	// Reads all entries and builds their display name and amount; returns the end offset minus 3.
	public final int readEntries(byte[] data, int offset)
	{
		for (int i = 0; i < count; i++)
		{
			texts[i] = null;
			blobs[i] = null;
			names[i] = null;
		}
		done = null;
		valueA = null;
		valueB = null;
		times = null;
		minutes = null;
		types = null;
		texts = null;
		blobs = null;
		names = null;
		sizes = null;
		colors = null;
		isFull = false;
		// maxCount and count are read from fixed positions 3 and 7 of data, while entries start at
		// offset + 5, so the two line up when offset is 3.
		maxCount = ByteUtils.readInt(data, 3);
		count = ByteUtils.readUnsignedByte(data, 7);
		int ptr = offset + 4 + 1;
		initialCount = maxCount;
		if (count > 0)
		{
			done = new boolean[count];
			valueA = new int[count];
			valueB = new int[count];
			times = new int[count];
			minutes = new int[count];
			types = new int[count];
			texts = new String[count];
			blobs = new byte[count][];
			names = new String[count];
			sizes = new int[count];
			colors = new int[count];
		}
		// Each entry is a 1-byte valueA, 4-byte valueB, times and minutes, a 1-byte type, a 1-byte
		// text length with its text, and a 4-byte blob length with its blob: 16 bytes plus text
		// and blob.
		for (int n = 0; n < count; n++)
		{
			done[n] = false;
			valueA[n] = ByteUtils.readUnsignedByte(data, ptr);
			ptr++;
			valueB[n] = ByteUtils.readInt(data, ptr);
			ptr += 4;
			times[n] = ByteUtils.readInt(data, ptr);
			ptr += 4;
			minutes[n] = ByteUtils.readInt(data, ptr);
			ptr += 4;
			types[n] = ByteUtils.readUnsignedByte(data, ptr);
			ptr++;
			short textLen = ByteUtils.readUnsignedByte(data, ptr);
			ptr++;
			if (textLen > 0)
			{
				texts[n] = ServerUtil.decodeUtf8(data, ptr, textLen);
				ptr += textLen;
			}
			int blobLen = ByteUtils.readInt(data, ptr);
			ptr += 4;
			// A length of 0 or less leaves blobs[n] null.
			if (blobLen > 0)
			{
				blobs[n] = new byte[blobLen];
				ByteUtils.copyArray(blobs[n], 0, data, ptr, blobLen);
				ptr += blobLen;
			}
			byte[] blob = blobs[n];
			String label;
			short amount;
			switch (types[n])
			{
				// Type 0: the label is the blob's first int, formatted and given a fixed suffix;
				// amount 1.
				case 0:
					label = Util.formatWide(ByteUtils.readInt(blob, 0)) + "\uff27";
					amount = 1;
					break;
				case 10:
				{
					// Type 10: the blob holds a category byte, an item byte and a 2-byte amount.
					short category = ByteUtils.readUnsignedByte(blob, 0);
					short itemId = ByteUtils.readUnsignedByte(blob, 1);
					amount = ByteUtils.readShort(blob, 2);
					int item = BitUtil.makeId(category, itemId);
					label = BitUtil.itemName(item);
					// markCategory runs only when the item is none of the eight listed ids in
					// category 90 and both the bag and the storage lookups return below 0.
					if (item != BitUtil.makeId(90, 2) && item != BitUtil.makeId(90, 3) && item != BitUtil.makeId(90, 4) && item != BitUtil.makeId(90, 5)
							&& item != BitUtil.makeId(90, 7) && item != BitUtil.makeId(90, 8) && item != BitUtil.makeId(90, 9) && item != BitUtil.makeId(90, 10)
							&& BitUtil.findInBag(item) < 0 && BitUtil.findInStorage(item) < 0)
					{
						BitUtil.markCategory(category);
					}
					break;
				}
				case 20:
					label = Character.nameAt(ByteUtils.readUnsignedByte(blob, 0), ByteUtils.readUnsignedByte(blob, 1));
					amount = 1;
					break;
				// Types 21 and 100 read a length byte at 0 and text from 1; type 22 reads its
				// length at 2 and text from 3.
				case 21:
					label = ServerUtil.decodeUtf8(blob, 1, ByteUtils.readUnsignedByte(blob, 0));
					amount = 1;
					break;
				case 22:
					label = ServerUtil.decodeUtf8(blob, 3, ByteUtils.readUnsignedByte(blob, 2));
					amount = 1;
					break;
				// Types 30 and 31 use a fixed label and take their amount from the blob's first
				// short.
				case 30:
					label = "\u9b54\u7269\u306e\u30a8\u30b5\u30c9\u30ea\u30f3\u30af";
					amount = ByteUtils.readShort(blob, 0);
					break;
				case 31:
					label = "\u30ad\u30e1\u30e9\u306e\u3064\u3070\u3055";
					amount = ByteUtils.readShort(blob, 0);
					break;
				case 100:
					label = ServerUtil.decodeUtf8(blob, 1, ByteUtils.readUnsignedByte(blob, 0));
					amount = 1;
					break;
				// Unknown types get a placeholder label and amount 0.
				default:
					label = "\uff1f";
					amount = 0;
					break;
			}
			names[n] = label;
			sizes[n] = amount;
			colors[n] = 131090;
		}
		// Example: with offset 3 and one entry having no text and a 4-byte blob, ptr ends at 8 +
		// 20 = 28, so 25 is returned.
		return ptr - 3;
	}

	// Marks an entry as done and recounts the entries still open.
	public final void markDone(int index)
	{
		// Entries past count were never loaded and are counted as still open. Example: maxCount
		// 120, count 100 and 3 done gives 20 + 97 = 117.
		done[index] = true;
		initialCount = maxCount - count;
		for (int i = 0; i < count; i++)
		{
			if (!done[i])
			{
				initialCount++;
			}
		}
	}

	// Remaining time as days, hours or minutes.
	public final String formatTime(int index)
	{
		// Example: 3000 minutes gives 3000 / 1440 = 2 with the day suffix, 90 gives 1 with the
		// hour suffix, and 45 stays in minutes; integer division drops the remainder.
		int left = minutes[index];
		String prefix = "\u3042\u3068";
		String text;
		if (left >= 1440)
		{
			String value = prefix + Util.formatWide(left / 1440);
			text = value + "\u65e5";
		}
		else if (left >= 60)
		{
			String value = prefix + Util.formatWide(left / 60);
			text = value + "\u6642\u9593";
		}
		else
		{
			String value = prefix + Util.formatWide(left);
			text = value + "\u5206";
		}
		return text;
	}
}
