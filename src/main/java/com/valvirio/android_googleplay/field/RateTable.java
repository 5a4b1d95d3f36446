package com.valvirio.android_googleplay.field;

final class RateTable
{
	private static int size = 0;
	private static RateEntry[] rates = null;

	/**
	 * Returns the rate of the last entry with the given id whose minimum level
	 * does not exceed level, or 1 if there is none.
	 */
	public static int lookupRate(int id, int level)
	{
		int rate = 1;
		for (int i = 0; i < size; i++)
		{
			if (rates[i].id == id && rates[i].minLevel <= level)
			{
				rate = rates[i].rate;
			}
		}
		return rate;
	}

	public static void load(byte[] data)
	{
		ByteStream.setBuffer(data);
		size = ByteStream.readShort();
		rates = new RateEntry[size];
		for (int i = 0; i < size; i++)
		{
			rates[i] = new RateEntry();
			rates[i].id = ByteStream.readByte();
			rates[i].minLevel = ByteStream.readByte();
			rates[i].rate = ByteStream.readByte();
		}
		ByteStream.release();
	}
}
