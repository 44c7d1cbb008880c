// Small stand-in for the outside node layouts, which no registry serves: the rest of the access table
// of a non-frozen static node.
package ist.microjvm.nodes;

import com.bravetor.soar.loader.memory.MemoryBlock;

public class StaticAccessTableLayout
{
	public static void clearAccessTable(final MemoryBlock data, final int atom, final int value)
	{
		data.write(atom + 24, value, 4);
	}

	public static void clearMethods(final MemoryBlock data, final int atom, final int value)
	{
		data.write(atom + 28, value, 2);
	}

	public static void clearFields(final MemoryBlock data, final int atom, final int value)
	{
		data.write(atom + 30, value, 2);
	}

	public static void clearSpecialMethod(final MemoryBlock data, final int atom, final int value)
	{
		data.write(atom + 32, value, 4);
	}
}
