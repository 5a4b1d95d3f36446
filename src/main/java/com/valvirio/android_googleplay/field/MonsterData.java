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
}
