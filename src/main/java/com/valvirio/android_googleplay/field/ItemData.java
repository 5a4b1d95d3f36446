/*
 * Holds a static table of item records decoded from binary data. load reads a count and one
 * fixed-order record per entry through the shared ByteStream buffer. loadStrings later fills four
 * more texts into entries it picks by index, so it needs load to have run first. Lookups go
 * through get, and parent links form chains that getRoot follows to an entry without a parent;
 * index, attribute and parent bytes are kept as unsigned values from 0 to 255.
 */
package com.valvirio.android_googleplay.field;

public class ItemData {
	private int index;
	String name;
	short price;
	byte rarity;
	byte typeA;
	byte typeB;
	byte typeC;
	short valueA;
	short valueB;
	int flags;
	byte groupId;
	short attrA;
	short attrB;
	short attrC;
	short attrD;
	short attrE;
	short attrF;
	private short parentIndex;
	String primaryText;
	String secondaryText;
	String detailText;
	String noteText;
	String extraText;

	private static ItemData[] items = null;
	
	public static int VALUE_1 = 0;
	public static int VALUE_2 = 1;
	public static int VALUE_3 = 2;
	public static int VALUE_4 = 3;
	public static int VALUE_5 = 4;
	public static int VALUE_6 = 5;
	public static int VALUE_7 = 6;
	public static int VALUE_8 = 7;
	public static int VALUE_9 = 8;
	public static int VALUE_10 = 9;
	public static int VALUE_11  = 10;
	public static int VALUE_12 = 11;
	public static int VALUE_13 = 12;
	public static int VALUE_14 = 13;
	public static int VALUE_15 = 14;
	public static int VALUE_16 = 15;
	public static int VALUE_17 = 16;
	public static int VALUE_18 = 17;
	public static int VALUE_19 = 18;
	public static int VALUE_20 = 19;
	public static int VALUE_21 = 20;
	public static int NO_PARENT = -1;
	static int count = 0;
	/** The two-bit flags a character carries, one per value VALUE_1 to VALUE_20. */
	static final int FLAG_COUNT = 20;
	
	static final boolean flagTable[] = {
		false, true, true, true, false, false, true
	};

	protected ItemData() {
	}
	
	private ItemData(byte index, String name, short price, byte rarity, byte typeA, byte typeB, byte typeC, short valueA, 
                    short valueB, int flags, byte groupId, byte attrA, byte attrB, byte attrC, byte attrD, byte attrE, 
                    byte attrF, byte parentIndex, String primaryText)
    {
        name = name.trim();
        init(index, name, price, rarity, typeA, typeB, typeC, valueA, valueB, flags, groupId, attrA, attrB, attrC, attrD, 
             attrE, attrF, parentIndex, primaryText, "", "", "", "");
    }
	
	/**
	 * A null source leaves every field at its default. Index and attributes are cast to byte and
	 * masked again in init, which keeps values up to 255: 200 becomes -56 as a byte and 200 again
	 * after & 255.
	 */
	protected ItemData(ItemData source) {
		if (source != null)
		{
			String trimmedName = source.name;
			trimmedName = trimmedName.trim();		
			init((byte)source.index, trimmedName, source.price, source.rarity, source.typeA, source.typeB, source.typeC, source.valueA, source.valueB, source.flags, source.groupId, (byte)source.attrA, (byte)source.attrB, (byte)source.attrC,
			     (byte)source.attrD, (byte)source.attrE, (byte)source.attrF, (byte)source.parentIndex, source.primaryText, source.secondaryText, source.detailText, source.noteText, source.extraText);
		}
	}

	private void init(byte index, String name, short price, byte rarity, byte typeA, byte typeB, byte typeC, short valueA, 
                    short valueB, int flags, byte groupId, byte attrA, byte attrB, byte attrC, byte attrD, byte attrE, 
                    byte attrF, byte parentIndex, String primaryText, String secondaryText, String detailText, String noteText, String extraText)
    {
        // Masking with 255 turns a signed byte into 0 to 255, e.g. byte -1 becomes 255.
        int mask = 255;
        this.index = index & mask;
        this.name = name;
        this.price = price;
        this.rarity = rarity;
        this.typeA = typeA;
        this.typeB = typeB;
        this.typeC = typeC;
        this.valueA = valueA;
        this.valueB = valueB;
        this.flags = flags;
        this.groupId = groupId;
        this.attrA = (short)(attrA & mask);
        this.attrB = (short)(attrB & mask);
        this.attrC = (short)(attrC & mask);
        this.attrD = (short)(attrD & mask);
        this.attrE = (short)(attrE & mask);
        this.attrF = (short)(attrF & mask);
        // 255 marks an item without a parent
        int parent = parentIndex & mask;
        this.parentIndex = parent == 255 ? (short)-1 : (short)parent;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.detailText = detailText;
        this.noteText = noteText;
        this.extraText = extraText;
    }

	/**
	 * Java evaluates the arguments left to right, so each record is read as: index byte, name,
	 * price short, four bytes, two shorts, an int flag word, eight bytes ending with the parent
	 * byte, then the primary text; the other four texts start empty.
	 */
	protected static final void load(byte[] data) {
		ByteStream.setBuffer(data);
		count = ByteStream.readShort();
		items = new ItemData[count];
		for(int index = 0; index < count; index++) {
			items[index] = new ItemData(
					ByteStream.readByte(), 
					ByteStream.readPrefixedString(), 
					ByteStream.readShort(), 
					ByteStream.readByte(), 
					ByteStream.readByte(), 
					ByteStream.readByte(), 
					ByteStream.readByte(), 
					ByteStream.readShort(), 
					ByteStream.readShort(), 
					ByteStream.readInt(), 
					ByteStream.readByte(), 
					ByteStream.readByte(), 
					ByteStream.readByte(),
					ByteStream.readByte(), 
					ByteStream.readByte(), 
					ByteStream.readByte(), 
					ByteStream.readByte(), 
					ByteStream.readByte(),
					ByteStream.readPrefixedString());
		}
		ByteStream.release();
	}

	protected static final int count() {
		return count;
	}

	/**
	 * Only the low eight bits count and 255 maps to entry 0: get(-1) and get(511) both mask to 255
	 * and yield items[0], while get(258) yields items[2].
	 */
	public static final ItemData get(int index) {
		index = index & 0xff;
		if(index == 255) {
			index = 0;
		}
		return items[index];
	}

	/**
	 * Each record names its target entry by an unsigned index byte followed by four prefixed
	 * strings; the local count shadows the static one, which keeps the value set by load.
	 */
	protected static final void loadStrings(byte[] data) {
		ByteStream.setBuffer(data);
		short count = ByteStream.readShort();
		for(int index = 0; index < count; index++) {
			int index2 = ByteStream.readByte() & 0xff;
			items[index2].secondaryText = ByteStream.readPrefixedString();
			items[index2].detailText = ByteStream.readPrefixedString();
			items[index2].noteText = ByteStream.readPrefixedString();
			items[index2].extraText = ByteStream.readPrefixedString();
		}
		ByteStream.release();
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Tests bit number flag of the flags word, e.g. flag 3 checks mask 8; Java uses only the low
	 * five bits of the shift distance, so flag 35 also tests bit 3.
	 */
	protected final boolean hasFlag(int flag) {
		if((flags & 1 << flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares this entry's parent index with the other entry's index; an entry without a parent
	 * holds -1, which no index set by init can equal.
	 */
	protected final boolean isChildOf(ItemData data) {
		return parentIndex == data.getIndex();
	}

	/**
	 * Follows parent indices through the table until an entry with parent -1, then returns the
	 * table slot at that entry's own index rather than the entry object itself.
	 */
	public final ItemData getRoot() {
		ItemData item = this;
		while (item.parentIndex != -1) {
			item = items[item.parentIndex];
		}
		return items[item.index];
	}
}
