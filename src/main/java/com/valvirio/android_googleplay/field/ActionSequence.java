package com.valvirio.android_googleplay.field;

/**
 * 1 ordered set of action entries with their timings.
 */
final class ActionSequence {

	/** Number of actions stored in this set */
	public int length;

    /** Time at which each action entry takes effect */
	public int[] delays;

	/** Action table index for each entry */
	public int[] indices;

}
