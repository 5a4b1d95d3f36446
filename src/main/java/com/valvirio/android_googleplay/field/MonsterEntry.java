package com.valvirio.android_googleplay.field;

import app.game.Sprite;

/**
 * A monster held in the party or in storage: its character, the name the player gave it, its
 * portrait and its state (0 free; 1 and 2 keep it out of combining).
 */
final class MonsterEntry
{
	public Character character;
	public int state;
	public String text;
	public Sprite image;
	/** The quest result slot the monster is out on; the quest order screen clears it to -1. */
	public int questSlot = -1;
}
