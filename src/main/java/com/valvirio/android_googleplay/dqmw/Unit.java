package com.valvirio.android_googleplay.dqmw;

import app.game.Sprite;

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
}
