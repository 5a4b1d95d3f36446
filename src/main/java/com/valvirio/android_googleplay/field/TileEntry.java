/*
 * Mutable tile record that load fills field by field; from outside it can only be built through
 * the byte constructor.
 */
package com.valvirio.android_googleplay.field;

final class TileEntry
{
	public int tileNameIndex;
	public int minValue;
	public int maxValue;
	public int row;
	public int column;
	public ActionSequence itemTable;

	private TileEntry()
	{
	}

	TileEntry(byte marker)
	{
		this();
	}
}
