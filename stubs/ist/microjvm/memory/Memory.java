// Small stand-in for the outside memory writes, which no registry serves: little-endian values.
package ist.microjvm.memory;

import com.bravetor.soar.loader.memory.MemoryBlock;

public class Memory
{
	public static void putInt(final MemoryBlock block, final int at, final int value)
	{
		block.write(at, value, 4);
	}

	public static void putChar(final MemoryBlock block, final int at, final char value)
	{
		block.write(at, value, 2);
	}
}
