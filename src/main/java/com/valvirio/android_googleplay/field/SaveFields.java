package com.valvirio.android_googleplay.field;

/**
 * The header fields of a save block, held until every section is read: the two names and the
 * bytes at offsets 35 to 41.
 */
final class SaveFields
{
	public String primaryName;
	public String secondaryName;
	public byte value35;
	public byte value36;
	public byte value37;
	public byte value38;
	public byte value39;
	public byte value40;
	public byte value41;
}
