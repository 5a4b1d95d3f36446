/*
 * Plain holder for a data buffer, its length, header, key and validity flag.
 */
package com.valvirio.android_googleplay.field;

final class Payload
{
	public byte[] data;
	public int length;
	public byte[] header;
	public byte[] key;
	public boolean valid;
}
