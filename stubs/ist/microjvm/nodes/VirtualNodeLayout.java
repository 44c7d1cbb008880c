// Small stand-in for the outside node layouts, which no registry serves: a virtual node's
// implementations field at 16.
package ist.microjvm.nodes;

import com.bravetor.soar.loader.memory.MemoryBlock;

public class VirtualNodeLayout
{
	public static void clearImplementations(final MemoryBlock data, final int atom, final int value)
	{
		data.write(atom + 16, value, 4);
	}
}
