/*
 * Static, process-wide counters for total, own and battle counts, with no logic of their own.
 */
package com.valvirio.android_googleplay.field;

final class StateCounters
{
	public static int totalCount;
	public static int ownCount;
	public static int battleCount;
}
