/*
 * One RateTable row: an id, the lowest level it applies from, and its rate.
 */
package com.valvirio.android_googleplay.field;

final class RateEntry
{
	public int id;
	public int minLevel;
	public int rate;
}
