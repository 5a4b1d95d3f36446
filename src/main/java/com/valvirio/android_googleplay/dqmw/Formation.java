package com.valvirio.android_googleplay.dqmw;

/**
 * The current team: three unit indexes, each with its option, in slot order. 255 marks an empty
 * slot, so a fresh formation is empty.
 */
public final class Formation
{
	public int[] members = {255, 255, 255};
	public int[] options = {255, 255, 255};

	public final void setMember(int slot, int member)
	{
		members[slot] = member;
	}

	public final void setOption(int slot, int option)
	{
		options[slot] = option;
	}
}
