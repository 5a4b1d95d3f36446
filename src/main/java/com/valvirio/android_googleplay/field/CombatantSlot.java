/*
 * CombatantData record extended with an index and a count field.
 */
package com.valvirio.android_googleplay.field;

final class CombatantSlot extends CombatantData {
	public int index;
	public int count;

	CombatantSlot(byte b) {
		this();
	}

	CombatantSlot() {
		super((byte) 0);
	}
}
