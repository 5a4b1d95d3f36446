package com.valvirio.android_googleplay.field;

/**
 * 1 entry in the action table.
 */
final class ActionEntry {

	/** Category */
	public int kind;

    /** Group index, used for the headings of the result text */
	public int group;

	/** Parameter type index */
	public int index;

	/** Parameter value */
	public int amount;

}
