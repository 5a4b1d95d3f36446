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
	/** Per id, how many are worn by units (out of the bag, so getCount leaves them out). */
	private static int[] equipped = new int[CATEGORIES * 256];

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
	/** The rest of the item table's record: shop price, sort value, own icon (-1 none), what it adds to a wearer's level and to each of the 20 two-bit flags, and the statuses (bits 0 to 12) it may inflict and its chance. */
	public int price;
	public int icon = -1;
	public int levelBonus;
	public int[] flagBonus = new int[20];
	public int effectBits;
	public int effectChance;

	public final int getId()
	{
		return id;
	}

	public final void addCount(int amount)
	{
		count += amount;
	}

	/** 0: whether the item was seen; 1: whether the bag holds the most it can (999 with the worn ones). */
	public final int getState(int which)
	{
		boolean state = which == 0 ? isDiscovered(id) : count + equippedCount >= 999;
		return state ? 1 : 0;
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
		return category < groupSizes.length ? groupSizes[category] : 0;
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

	public static int getEquippedCount(int id)
	{
		return equipped[slot(id)];
	}

	/** Adds to the worn count; unequipping takes one away. */
	public static void addEquipped(int id, int amount)
	{
		equipped[slot(id)] += amount;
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

	// The item table: ActorRegistry.items, one record per flat item number.

	/**
	 * Reads the item table (Item.bin, laid out by tools/mktables.py): the category count and each
	 * category's size (u8), then the records by flat number: name, kind (-1 no equipment), type
	 * code, rank, the six stats, price, icon, level bonus, the 20 flag bonuses, status bits and
	 * their chance.
	 */
	public static void load(byte[] data)
	{
		ByteStream.setBuffer(data);
		int categories = ByteStream.readByte() & 255;
		groupSizes = new int[CATEGORIES];
		for (int c = 0; c < categories; c++) {
			groupSizes[c] = ByteStream.readByte() & 255;
		}
		ActorRegistry.items = new BitUtil[count()];
		for (int c = 0, n = 0; c < categories; c++) {
			for (int i = 0; i < groupSizes[c]; i++, n++) {
				BitUtil item = ActorRegistry.items[n] = new BitUtil();
				item.id = makeId(c, i);
				item.category = c;
				item.name = ByteStream.readPrefixedString();
				item.kind = ByteStream.readByte();
				item.typeCode = ByteStream.readByte() & 255;
				item.rank = ByteStream.readByte() & 255;
				item.strength = ByteStream.readShort();
				item.stamina = ByteStream.readShort();
				item.agility = ByteStream.readShort();
				item.intelligence = ByteStream.readShort();
				item.vitality = ByteStream.readShort();
				item.spirit = ByteStream.readShort();
				item.price = ByteStream.readShort() & 0xffff;
				item.icon = ByteStream.readByte();
				item.levelBonus = ByteStream.readByte();
				for (int f = 0; f < 20; f++) {
					item.flagBonus[f] = ByteStream.readByte();
				}
				item.effectBits = ByteStream.readShort() & 0xffff;
				item.effectChance = ByteStream.readByte() & 255;
			}
		}
		ByteStream.release();
	}

	private static BitUtil item(int id)
	{
		return ActorRegistry.items[indexOf(id)];
	}

	public static String itemName(int id)
	{
		return item(id).name;
	}

	/** The equipment type of the item (kind % 100 is one of MapData's 20 types); -1 for other items. */
	public static int kindOf(int id)
	{
		return item(id).kind;
	}

	public static int codeOf(int id)
	{
		return item(id).typeCode;
	}

	public static boolean isEquipment(int id)
	{
		return kindOf(id) >= 0;
	}

	/** The picture of a weapon (the first 11 equipment types have one), else -1. */
	public static int iconIndex(int id)
	{
		int kind = kindOf(id);
		return kind >= 0 && kind % 100 < 11 ? kind % 100 : -1;
	}

	/** Stat 0 to 5 the item gives: strength, stamina, agility, intelligence, vitality, spirit. */
	public static int statOf(int id, int stat)
	{
		BitUtil item = item(id);
		switch (stat) {
			case 0:
				return item.strength;
			case 1:
				return item.stamina;
			case 2:
				return item.agility;
			case 3:
				return item.intelligence;
			case 4:
				return item.vitality;
			case 5:
				return item.spirit;
		}
		return 0;
	}

	public static int flagBonus(int id, int flag)
	{
		return item(id).flagBonus[flag];
	}

	public static int levelBonus(int id)
	{
		return item(id).levelBonus;
	}

	public static int testBit(int id, int status)
	{
		return item(id).effectBits >> status & 1;
	}

	public static int getValue(int id)
	{
		return item(id).effectChance;
	}

	/** The alchemy list's sort value, 0 to 255: the item's rank. */
	public static int getSortValue(int id)
	{
		return item(id).rank;
	}

	/** Whether a monster may wear the item beside what it wears already (EquipMenu's limits). */
	public static boolean canEquip(int id, Character c)
	{
		return EquipMenu.canEquipSlot(c, -1, categoryOf(id), codeOf(id));
	}

	/** The held counts of the item records (as the save readers and the menus leave them) become the bag's. */
	public static void refresh()
	{
		for (int i = 0; i < count(); i++) {
			BitUtil item = ActorRegistry.items[i];
			if (item != null) {
				held[slot(item.id)] = item.count;
			}
		}
	}

	/**
	 * Brings the item records and the bag in line: each record's worn count is counted again
	 * from the party's equipment, and the held counts become the bag's.
	 */
	public static void compact()
	{
		for (int i = 0; i < count(); i++) {
			if (ActorRegistry.items[i] != null) {
				ActorRegistry.items[i].equippedCount = 0;
			}
		}
		for (int i = 0; i < ActorRegistry.partyCount; i++) {
			if (ActorRegistry.party[i] == null) {
				continue;
			}
			int[] worn = ActorRegistry.party[i].character.recentIds;
			for (int j = 0; j < worn.length; j++) {
				if (worn[j] != -1) {
					item(worn[j]).equippedCount++;
				}
			}
		}
		for (int i = 0; i < count(); i++) {
			BitUtil item = ActorRegistry.items[i];
			if (item != null) {
				equipped[slot(item.id)] = item.equippedCount;
			}
		}
		refresh();
	}

	/** Categories an arrived item was new in, for the menus' new-item mark. */
	public static boolean[] newInCategory = new boolean[CATEGORIES];

	public static void markCategory(int category)
	{
		newInCategory[category] = true;
	}

	// The item screens' state.

	/** A screen opens: no item info shown, the first row picked, picks counted. */
	public static void prepare()
	{
		currentItem = -1;
		selection = 0;
		enabled = 1;
	}

	/** Builds the info texts of item id (none for -1) for the info window. */
	public static void showInfo(int id)
	{
		currentItem = id;
		if (id != -1) {
			TextInfo.buildInfo(0, id);
		}
	}

	/** The list a list screen shows; the one mode there is, 6 (the warehouse), lists the stored items in id order. */
	private static int[] listIds = new int[0];

	public static void setMode(int mode)
	{
		int n = 0;
		int[] ids = new int[CATEGORIES * 256];
		for (int c = 0; c < CATEGORIES; c++) {
			for (int i = 0; i < groupSizes[c]; i++) {
				int id = makeId(c, i);
				if (getStoredCount(id) > 0) {
					ids[n++] = id;
				}
			}
		}
		listIds = new int[n];
		System.arraycopy(ids, 0, listIds, 0, n);
		enabled = 1;
	}

	/** The rows of the list window: each listed item's name and stored count. */
	public static String[] listRows()
	{
		String[] rows = new String[listIds.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ActorRegistry.items[indexOf(listIds[i])].name + " " + getStoredCount(listIds[i]);
		}
		return rows;
	}

	/** The picked row, pages of 1024 included. */
	public static int getCursor()
	{
		return selection;
	}

	public static int getCount()
	{
		return listIds.length;
	}

	public static int idOf(int row)
	{
		return listIds[row];
	}

	/** A stored item may go into the bag while the bag holds fewer than 999 (with the worn ones). */
	public static boolean canPlace(int id)
	{
		return getCount(id) + getEquippedCount(id) < 999;
	}

	/** Takes one of the item out of storage into the bag; the held counts are saved in blocks 151 and 152. */
	public static void removeId(int id)
	{
		store(id, -1);
		addCount(id, 1);
		ActorRegistry.items[indexOf(id)].count = getCount(id);
		ActorRegistry.markDirty(151);
		ActorRegistry.markDirty(152);
	}
}
