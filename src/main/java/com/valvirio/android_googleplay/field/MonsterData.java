package com.valvirio.android_googleplay.field;

final class MonsterData
{
	public int id;
	public String name = null;
	public String description = null;
	public byte category;
	public byte race;
	public byte element;
	public byte sex;
	public byte personality;
	public short level;
	public int exp;
	public int gold;
	public int maxHp;
	public int maxMp;
	public int baseAttack;
	public short defense;
	public short speed;
	public short magicPower;
	public byte rarity;
	public short[] resistances = new short[3];
	public short[] weaknesses = new short[3];
	public short weight;
	public String text = null;
	public byte grade;
	public byte flags;
	public int price;
	public int sellPrice;
	public short[] stats = new short[3];
	public short agility;
	public short intellect;
	public short luck;
	public short[] itemIds = new short[128];
	public byte trait;
	public byte skill;
	public short[] skillIds = new short[10];
	public short[] skillLevels = new short[10];
	public byte[] skillFlags = new byte[10];
	// Quest and mob records (DialogManager reads them; ActorRegistry.characters holds quest entries).
	public int index;
	public int date;
	public short code;
	public int amount;
	public byte status;
	public byte state;
	public byte mode;
	public byte option;
	public short primaryParam;
	public short secondaryParam;
	public short tertiaryParam;
	public byte slotType;
	public int targetValue;
	public String message = null;
	/** Three id/value pairs; an id of -1 is unused. */
	public short[] tuneIds = new short[3];
	public short[] tuneValues = new short[3];
	public int tuneCount;
	public int points;
	public int bonusPoints;
	public short requirement;
	public byte requirementType;
	public byte difficulty;
	public short rangeStart;
	public short rangeEnd;
	public short rangeStep;
	/** listType picks the list listCount entries go to: 0 idList, 1 the pairs, 2 byteList. */
	public int listType;
	public int listCount;
	public short[] idList = new short[128];
	public short[] pairKeys = new short[128];
	public short[] pairValues = new short[128];
	public byte[] byteList = new byte[128];
	public int specialId;
	public int pid;
	public int judgeId;
	public int uniqueId;
	public int teamId;
	public int param;
	public byte attr;
	public short button_id;
	public short max_distance;
	/** Travel minutes; 0 takes the area's travel time instead. */
	public int duration;
	/** -1 until a party slot is registered for the entry. */
	public int registeredSlot = -1;
}
