// Small stand-in for the outside node layouts, which no registry serves: the access table of every
// static node.
package ist.microjvm.nodes;

import com.bravetor.soar.loader.memory.MemoryBlock;

public class AccessTableLayout
{
	public static void clearSwitchTable(final MemoryBlock data, final int atom, final int value)
	{
		data.write(atom + 16, value, 4);
	}

	public static void clearFileName(final MemoryBlock data, final int atom, final int value)
	{
		data.write(atom + 20, value, 4);
	}
}
