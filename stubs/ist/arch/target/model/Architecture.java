// Small stand-in for the outside target architecture, which no registry serves; it answers from its
// own settings. A call is the opcode word, then the address word that the relocation fills.
package ist.arch.target.model;

import com.bravetor.soar.loader.memory.MemoryBlock;

public class Architecture
{
	public static final int CALL_OPCODE = 0xCA11;

	public Architecture(final boolean absolute, final int relocationFlags)
	{
		this.absolute = absolute;
		this.relocationFlags = relocationFlags;
	}

	public void prepareRelocation(final MemoryBlock block, final int at)
	{
		block.write(at, CALL_OPCODE, 4);
		block.write(at + 4, 0, 4);
	}

	public int getRelocationFlags()
	{
		return relocationFlags;
	}

	public boolean isAbsolute()
	{
		return absolute;
	}

	public int getRelocationOffset()
	{
		return 4;
	}

	public boolean fitsShortAddress(final int address)
	{
		return address < 0x10000;
	}

	/** A symbol's slot offset in the call table; id 0 has no slot. */
	public int getOffset(final int symbolId)
	{
		return 4 * symbolId;
	}

	private final boolean absolute;
	private final int relocationFlags;
}
