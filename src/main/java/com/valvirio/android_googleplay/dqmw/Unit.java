package com.valvirio.android_googleplay.dqmw;

import app.game.Sprite;
import com.valvirio.android_googleplay.field.Character;

/**
 * A unit the player keeps. An empty name marks a unit not yet named; the portrait is recycled
 * when the unit is removed. state decides how Util.updateUnitTimers resets its job timer.
 */
public final class Unit
{
	public String name;
	public Sprite portrait;
	public int state;
	public int status;
	public int id;
	public int lockIndex;
	/** The group the unit walks with on the field; -1 for none. */
	public int group = -1;
	/** The unit's monster: stats, level and equipment. */
	public Character data;
	/** What the unit says when talked to on the field: its message file and the name index of the speaker. */
	public byte[] messageData;
	public int nameIndex;
}
