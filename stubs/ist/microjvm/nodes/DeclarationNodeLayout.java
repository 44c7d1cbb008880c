// Small stand-in for the outside node layouts, which no registry serves: a declaration's index or
// target, both at 16.
package ist.microjvm.nodes;

import com.bravetor.soar.loader.memory.MemoryBlock;

public class DeclarationNodeLayout
{
	public static void setIndex(final MemoryBlock data, final int atom, final int index)
	{
		data.write(atom + 16, index, 4);
	}

	public static void clearTarget(final MemoryBlock data, final int atom, final int value)
	{
		data.write(atom + 16, value, 4);
	}
}
