package com.valvirio.android_googleplay.field;

/**
 * The player's battle settings as the save snapshot records them.
 */
final class BattleSettings {
	/** The battle message speed: BattleMessage's delay index (its last entry waits for a key). */
	static int getLevel() {
		return BattleMessage.getDelay();
	}
}
