package com.valvirio.android_googleplay.field;

/**
 * One quest entry (GameData.characters). SceneLoader writes it into the quest save block; the
 * widths there give the field types.
 */
final class QuestEntry
{
	public int id;
	public int teamId;
	public int param;
	public byte attr;
	public short button_id;
	public short max_distance;
	public short level;
	public short magicPower;
	/** The name written into the save block. */
	public String description;
	public short weight;
	public short agility;
	public short intellect;
	public short luck;
	/** Travel minutes; 0 takes the area's travel time instead. */
	public int duration;
	/** -1 until a party slot is registered for the entry. */
	public int registeredSlot = -1;
}
