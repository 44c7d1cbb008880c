/*
 * Turns one GeneratedCode into ROM bytes: it locates the output's sections, copies each section's
 * bytes to its offset from the base address, and appends the relocation table. Each addCode call
 * replaces the code kept from the one before.
 */
package com.bravetor.soar.codegen.rom;

import com.is2t.image.model.Section;
import com.bravetor.soar.codegen.RomImageBuilder;
import com.bravetor.soar.codegen.layout.LayoutOptions;
import com.bravetor.soar.codegen.output.SectionOutput;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * A ROM image: the located sections (a section without bytes as zeros), then the relocation table:
 * the count, then for each relocation the field's address, the symbol's address (0 when unresolved)
 * and its type, all little-endian ints.
 */
public class RomImageLayout extends ImageLayout
{
	public RomImageLayout(final RomImageBuilder builder, final LayoutOptions options)
	{
		this.options = options;
	}

	@Override
	public void addCode(final GeneratedCode code)
	{
		this.code = code;
	}

	@Override
	public byte[] toBytes()
	{
		if (code == null)
		{
			return null;
		}
		final SectionOutput output = code.output;
		output.locate();
		// Drops relocations recorded outside a section in the relocation list.
		final List<SectionOutput.Relocation> relocations = output.getRelocations().stream()
				.filter(relocation -> output.getRelocationList().contains(relocation.section())).toList();
		final Section last = output.getSectionList().get(output.getSectionList().size() - 1);
		// Example: base 0x1000 and a last section at 0x1010 holding 8 bytes give a size of 24.
		final int size = last.address + last.position - options.getBaseAddress();
		// Room for the 4-byte count plus 12 bytes a relocation; the new buffer is zeroed, so gaps
		// and sections without bytes stay zero.
		final ByteBuffer image = ByteBuffer.allocate(size + 4 + 12 * relocations.size()).order(ByteOrder.LITTLE_ENDIAN);
		for (final Section section: output.getSectionList())
		{
			if (section.bytes != null)
			{
				// An absolute put, which leaves the buffer position unchanged.
				image.put(section.address - options.getBaseAddress(), section.bytes);
			}
		}
		image.position(size).putInt(relocations.size());
		for (final SectionOutput.Relocation relocation: relocations)
		{
			image.putInt(relocation.section().address + relocation.offset());
			// A symbol that was never located has no address, so 0 is written.
			image.putInt(relocation.symbol().address == null ? 0 : relocation.symbol().address.value);
			image.putInt(relocation.type());
		}
		return image.array();
	}

	private final LayoutOptions options;
	private GeneratedCode code;
}
