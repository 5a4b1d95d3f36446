package com.valvirio.android_googleplay.field;

/**
 * The twenty resistance types, in the order of a combatant record's packed 2-bit resistances
 * (BattleActor.getResistance, Character.getFlag).
 */
final class Resist {
	static final int FIRE = 0;
	static final int ICE = 1;
	static final int WIND = 2;
	static final int EXPLOSION = 3;
	static final int LIGHTNING = 4;
	static final int DARKNESS = 5;
	static final int DEATH = 6;
	static final int POISON = 7;
	static final int PARALYSIS = 8;
	static final int SLEEP = 9;
	static final int CONFUSION = 10;
	static final int CURSE = 11;
	static final int SEAL = 12;
	static final int DRAIN = 13;
	static final int BLIND = 14;
	static final int STUN = 15;
	static final int FREEZE = 16;
	static final int BURN = 17;
	static final int FALL = 18;
	static final int DAZE = 19;
}
