package com.valvirio.android_googleplay.field;

/**
 * Item ids and item counts. An item id packs its category in the high byte and its number in the
 * category in the low byte, so makeId(90, 2) is 0x5A02. Items are also numbered in one flat
 * range, category by category, with groupSizes[c] items in category c; indexOf gives that
 * number, which the item tables and the flag bitmaps are indexed by.
 *
 * Counts are kept per id: the held ones (the bag) and the stored ones (the storage).
 *
 * An instance is one item kind in an item list: its id, how many are held and equipped, and the
 * stats it gives.
 */
public final class BitUtil
{
	/** Categories 0 to 99; ids of other categories are not counted. */
	private static final int CATEGORIES = 100;

	public static int[] groupSizes = new int[CATEGORIES];
	/**
	 * Flag bitmaps over the flat item numbers, eight flags to an entry: A marks the items seen
	 * (register, isDiscovered), B the items collected.
	 */
	public static int[] flagBitsA = new int[CATEGORIES * 256 / 8];
	public static int[] flagBitsB = new int[CATEGORIES * 256 / 8];

	private static int[] held = new int[CATEGORIES * 256];
	private static int[] stored = new int[CATEGORIES * 256];

	/** List state of the item screens: the item whose info is shown (-1 none), the picked row, and whether picks count. */
	public static int currentItem = -1;
	public static int selection;
	public static int enabled;

	int id;
	public int count;
	public int equippedCount;
	public String name;
	public int category;
	public int typeCode;
	public int kind;
	public int rank;
	public int strength;
	public int stamina;
	public int agility;
	public int intelligence;
	public int vitality;
	public int spirit;

	public final int getId()
	{
		return id;
	}

	public final void addCount(int amount)
	{
		count += amount;
	}

	/** The id of item index in category; the ids of one category follow each other. */
	public static int makeId(int high, int low)
	{
		return (high & 255) << 8 | low & 255;
	}

	public static int categoryOf(int id)
	{
		return id >> 8 & 255;
	}

	public static int getLow(int id)
	{
		return id & 255;
	}

	public static int groupWidth(int category)
	{
		return groupSizes[category];
	}

	/** The flat number of the first item of the category: with sizes 3 and 4, category 2 starts at 7. */
	public static int toBaseIndex(int category)
	{
		int base = 0;
		for (int c = 0; c < category; c++) {
			base += groupSizes[c];
		}
		return base;
	}

	public static int indexOf(int id)
	{
		return toBaseIndex(categoryOf(id)) + getLow(id);
	}

	/** Items in all categories, the size of a table indexed by indexOf. */
	public static int count()
	{
		return toBaseIndex(CATEGORIES);
	}

	public static boolean isDiscovered(int id)
	{
		int n = indexOf(id);
		return (flagBitsA[n / 8] & 1 << n % 8) != 0;
	}

	public static void register(int id)
	{
		int n = indexOf(id);
		flagBitsA[n / 8] |= 1 << n % 8;
	}

	public static boolean isCollected(int id)
	{
		int n = indexOf(id);
		return (flagBitsB[n / 8] & 1 << n % 8) != 0;
	}

	private static int slot(int id)
	{
		return categoryOf(id) * 256 + getLow(id);
	}

	public static int getCount(int id)
	{
		return held[slot(id)];
	}

	public static int getStoredCount(int id)
	{
		return stored[slot(id)];
	}

	/** Adds to the held count; a negative amount takes away. Callers keep counts within 0 to 999. */
	public static void addCount(int id, int amount)
	{
		held[slot(id)] += amount;
	}

	public static void resetCount(int id)
	{
		held[slot(id)] = 0;
	}

	/** Adds to the stored count. */
	public static void store(int id, int amount)
	{
		stored[slot(id)] += amount;
	}

	/** Held item kinds, each taking one bag slot whatever its count. */
	public static int kindCount()
	{
		return kinds(held);
	}

	/** Stored item kinds, each taking one storage slot. */
	public static int storedCount()
	{
		return kinds(stored);
	}

	/** The item's flat number when some are held, else -1. */
	public static int findInBag(int id)
	{
		return getCount(id) > 0 ? indexOf(id) : -1;
	}

	public static int findInStorage(int id)
	{
		return getStoredCount(id) > 0 ? indexOf(id) : -1;
	}

	private static int kinds(int[] counts)
	{
		int n = 0;
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] > 0) {
				n++;
			}
		}
		return n;
	}
}
