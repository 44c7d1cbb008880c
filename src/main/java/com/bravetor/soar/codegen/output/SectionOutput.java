/*
 * Gathers the bytes of a run of sections in one MemoryBlock, tracking a write position, the start
 * of the open section and a map from arbitrary keys to symbols. A caller begins a section,
 * reserves and writes bytes at the position, advances, and records relocations and symbol
 * definitions relative to the section start. Ending the section copies its bytes. locate then
 * gives sections and defined symbols their addresses from the base address. Symbols are shared by
 * key, so a reference made before a definition picks up the address once the symbol is defined and
 * located.
 */
package com.bravetor.soar.codegen.output;

import com.is2t.image.model.Address;
import com.is2t.image.model.DataChunk;
import com.is2t.image.model.Section;
import com.is2t.image.model.Symbol;
import com.bravetor.soar.codegen.layout.LayoutOptions;
import com.bravetor.soar.codegen.rom.MethodInfo;
import com.bravetor.soar.loader.memory.MemoryBlock;
import com.bravetor.soar.model.TypeNode;
import com.bravetor.soar.model.element.Entity;
import com.bravetor.soar.model.element.MethodRef;
import com.bravetor.soar.util.Alignment;
import com.bravetor.util.ObjectList;

import java.util.HashMap;

/**
 * Writes sections into one growing block, one section open at a time. Symbol and relocation offsets
 * are relative to their section; a section takes its bytes when it ends.
 */
public class SectionOutput
{
	public static final String NODES_SECTION = "nodes";
	public static final String METHOD_INFO_SECTION = "methodInfo";

	/** A field at offset in section that holds the symbol's address, with a type (0: plain). */
	public record Relocation(Section section, int offset, Symbol symbol, int type)
	{
	}

	public SectionOutput(final LayoutOptions options)
	{
		this.options = options;
	}

	public void beginSection(final String kind, final int alignment, final Symbol symbol)
	{
		// Aligning before the section starts makes the section begin aligned; the padding belongs
		// to no section's bytes.
		align(alignment);
		section = new Section();
		sectionStart = position;
		addSection(section, sections);
		// RomImageLayout writes only relocations whose section is in this second list.
		addSection(section, relocationSections);
		if (symbol != null)
		{
			defineSymbol(symbol);
		}
	}

	public void endSection()
	{
		// position holds the section's length. Example: a start of 16 and a position of 40 give
		// 24.
		section.position = position - sectionStart;
		// Copies the bytes at end time; bytes written to this range afterwards are not in the
		// section.
		section.bytes = block.copy(sectionStart, position);
	}

	/** The block, with room for count bytes at the position, which does not move. */
	public MemoryBlock reserve(final int count)
	{
		// The block grows, but the position stays put; callers write at offsets from it, then call
		// advance.
		block.grow(position + count);
		return block;
	}

	public void advance(final int count)
	{
		position += count;
	}

	public void align(final int alignment)
	{
		position = Alignment.align(position, alignment);
	}

	public int getPosition()
	{
		return position;
	}

	public void addRelocation(final int offset, final Symbol symbol)
	{
		addRelocationWithType(offset, symbol, 0);
	}

	public void addRelocationWithType(final int offset, final Symbol symbol, final int type)
	{
		// Stored relative to the open section. Example: position 20, offset 4 and section start 16
		// give 8.
		relocations.add(new Relocation(section, position + offset - sectionStart, symbol, type));
	}

	public void addChunk(final DataChunk chunk)
	{
		reserve(chunk.length).write(chunk.bytes, 0, position, chunk.length);
		advance(chunk.length);
	}

	/** One symbol a key. */
	public Symbol symbolOf(final Object key)
	{
		// The key's equals and hashCode decide sharing, and String.valueOf of the key becomes the
		// symbol name.
		return symbols.computeIfAbsent(key, k -> new Symbol(String.valueOf(k)));
	}

	public Symbol typeSymbol(final Entity type)
	{
		return symbolOf(type);
	}

	public Symbol methodSymbol(final MethodRef method)
	{
		return symbolOf(method);
	}

	public Symbol methodInfoSymbol(final MethodInfo info)
	{
		// MethodKey compares by name and descriptor, so infos with equal signatures share one
		// symbol.
		return symbolOf(info.signature);
	}

	public Symbol nodeSymbol(final TypeNode node)
	{
		return typeSymbol(node.getType());
	}

	/** Places the symbol at the position in the open section. */
	public void defineSymbol(final Symbol symbol)
	{
		setSection(symbol, section);
		setOffset(symbol, position - sectionStart);
	}

	public void setSection(final Symbol symbol, final Section section)
	{
		symbol.section = section;
	}

	public void setOffset(final Symbol symbol, final int offset)
	{
		symbol.offset = offset;
	}

	public void markSymbolEnd(final Symbol symbol)
	{
		// Measures from the symbol's offset to the current position, so defineSymbol must come
		// first within the same section.
		symbol.size = position - sectionStart - symbol.offset;
	}

	public Symbol getSectionSymbol()
	{
		return symbolOf("section");
	}

	public Symbol getPureNodesSymbol()
	{
		return symbolOf("pureNodes");
	}

	public Symbol getEndSymbol()
	{
		return symbolOf("end");
	}

	public String getTailKind()
	{
		return "tail";
	}

	public LayoutOptions getSectionKinds()
	{
		return options;
	}

	public void addSection(final Section section, final ObjectList<Section> list)
	{
		list.add(section);
	}

	public ObjectList<Section> getSectionList()
	{
		return sections;
	}

	public ObjectList<Section> getRelocationList()
	{
		return relocationSections;
	}

	public ObjectList<Relocation> getRelocations()
	{
		return relocations;
	}

	/** Lays the sections out from the base address, each aligned on 4, then gives each placed symbol its address. */
	public void locate()
	{
		// Example: from base 0x1000, a first section of 14 bytes sits at 0x1000, and the next is
		// aligned from 0x100E up to 0x1010.
		int address = options.getBaseAddress();
		for (final Section placed: sections)
		{
			placed.address = Alignment.align(address, 4);
			address = placed.address + placed.position;
		}
		for (final Symbol symbol: symbols.values())
		{
			// Symbols never defined keep no address; RomImageLayout writes 0 for them.
			if (symbol.section != null)
			{
				symbol.setAddress(new Address(symbol.section.address + symbol.offset));
			}
		}
	}

	private final LayoutOptions options;
	private final MemoryBlock block = new MemoryBlock();
	private int position, sectionStart;
	private Section section;
	private final ObjectList<Section> sections = new ObjectList<>(), relocationSections = new ObjectList<>();
	private final ObjectList<Relocation> relocations = new ObjectList<>();
	private final HashMap<Object, Symbol> symbols = new HashMap<>();
}
