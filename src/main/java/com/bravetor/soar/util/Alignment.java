package com.bravetor.soar.util;

public class Alignment
{
	/** Rounds value up to a multiple of alignment. */
	public static int align(final int value, final int alignment)
	{
		return (value + alignment - 1) / alignment * alignment;
	}
}
