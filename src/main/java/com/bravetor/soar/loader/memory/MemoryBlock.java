package com.bravetor.soar.loader.memory;

import java.util.Arrays;

/** A byte buffer that grows on write. */
public class MemoryBlock
{
	public void write(final byte[] src, final int srcOff, final int at, final int len)
	{
		grow(at + len);
		System.arraycopy(src, srcOff, bytes, at, len);
	}

	/** Writes the low size bytes of value at at, least significant first. */
	public void write(final int at, final int value, final int size)
	{
		grow(at + size);
		for (int i = 0; i < size; i++)
		{
			bytes[at + i] = (byte) (value >> (8 * i));
		}
	}

	public void grow(final int end)
	{
		if (end > bytes.length)
		{
			bytes = Arrays.copyOf(bytes, Math.max(end, 2 * bytes.length));
		}
	}

	public byte[] copy(final int from, final int to)
	{
		return Arrays.copyOfRange(bytes, from, to);
	}

	private byte[] bytes = new byte[256];
}
