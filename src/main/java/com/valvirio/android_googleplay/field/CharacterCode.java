package com.valvirio.android_googleplay.field;

/**
 * A monster code holds the family in its high byte and the species in its low byte, so 0x0305 is
 * family 3, species 5.
 */
final class CharacterCode
{
	public static int highByte(int code)
	{
		return code >> 8 & 255;
	}

	public static int lowByte(int code)
	{
		return code & 255;
	}
}
