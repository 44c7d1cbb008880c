// Small stand-in for the outside node layouts, which no registry serves. A node header is the 8-byte
// invoke at 0, the array type at 8 and the flags byte at 12.
package ist.microjvm.nodes;

import com.bravetor.soar.loader.memory.MemoryBlock;

public class HeaderNodeLayout
{
	/** Nodes are aligned on their size in words. */
	public static int alignmentOf(final int words)
	{
		return 4 * words;
	}

	public static int getInvokeOffset()
	{
		return 0;
	}

	public static boolean hasArrayTypeField()
	{
		return true;
	}

	public static int getArrayTypeOffset()
	{
		return 8;
	}

	public static void setArrayType(final MemoryBlock data, final int atom, final int value)
	{
		data.write(atom + getArrayTypeOffset(), value, 4);
	}

	public static void setFlags(final MemoryBlock data, final int atom, final byte flags)
	{
		data.write(atom + 12, flags, 1);
	}
}
