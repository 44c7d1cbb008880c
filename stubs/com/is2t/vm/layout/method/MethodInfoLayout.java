// Small stand-in for the outside method info layout, which no registry serves: header and count,
// the receiver at 4, an 8-byte entry a variable from 12 (type, start, size), then the encoded name.
package com.is2t.vm.layout.method;

import com.bravetor.soar.loader.memory.MemoryBlock;

public class MethodInfoLayout
{
	public static int sizeOf(final int variables)
	{
		return getNameOffset(variables) + 24;
	}

	public static int getReceiverTypeOffset()
	{
		return 4;
	}

	public static int getVariableTypeOffset(final int index)
	{
		return 12 + 8 * index;
	}

	public static int getNameOffset(final int variables)
	{
		return getVariableTypeOffset(variables);
	}

	public static void setHeader(final MemoryBlock data, final int atom, final int header, final int variables)
	{
		data.write(atom, header, 2);
		data.write(atom + 2, variables, 1);
	}

	/** False, writing nothing, when start or size does not fit a byte. */
	public static boolean setReceiver(final MemoryBlock data, final int atom, final int variables, final int start, final int size)
	{
		return setRange(data, atom + getReceiverTypeOffset() + 4, start, size);
	}

	public static boolean setVariable(final MemoryBlock data, final int atom, final int variables, final int index, final int start, final int size)
	{
		return setRange(data, atom + getVariableTypeOffset(index) + 4, start, size);
	}

	private static boolean setRange(final MemoryBlock data, final int at, final int start, final int size)
	{
		if (((start | size) & ~0xFF) != 0)
		{
			return false;
		}
		data.write(at, start, 1);
		data.write(at + 1, size, 1);
		return true;
	}
}
