package com.valvirio.android_googleplay.field;

/**
 * One player's entry in a ranking table, filled field by field by RecordTable2.parseRecords in
 * the order the server sends them. averageLevel is worked out from the team after reading.
 */
final class SquadMemberData
{
	public String name;
	public short iconId;
	public short titleId;
	public short winCount;
	public short loseCount;
	public short battleCount;
	public short rating;
	public short bestRating;
	public short areaId;
	public String message;
	public String teamName;
	public short level;
	public short gender;
	public short hairStyle;
	public short faceType;
	public short colorType;
	public int playerId;
	public int score;
	public SkillData[] team;
	public int averageLevel;
}
