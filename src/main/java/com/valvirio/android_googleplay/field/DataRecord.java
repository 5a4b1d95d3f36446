/*
 * Plain mutable record holding a count, category, id, subtype and level.
 */
package com.valvirio.android_googleplay.field;

final class DataRecord
{
	public int count;
    public byte category;
    public int id;
    public short subtype;
    public short level;
}
