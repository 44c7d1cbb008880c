package com.bravetor.soar.codegen.output;

import com.is2t.image.model.Symbol;
import com.bravetor.soar.codegen.layout.LayoutOptions;
import com.bravetor.soar.model.MethodNode;
import com.bravetor.soar.model.TypeNode;

import java.util.List;

/**
 * The output of the nodes section. Each reference is a relocation at the position plus offset. A
 * node's own tables are keyed by node and table; nothing here defines them, so they stay unresolved.
 */
public class CodeSectionOutput extends SectionOutput
{
	public CodeSectionOutput(final LayoutOptions options)
	{
		super(options);
	}

	/** The nodes start where the section does: nothing is written before them. */
	public void beginCode()
	{
	}

	public void endCode(final Symbol end)
	{
		defineSymbol(end);
		endSection();
	}

	public void writeTypeReference(final int offset, final TypeNode node)
	{
		addRelocation(offset, typeSymbol(node.getSuperType()));
	}

	public void writeImplementationsReference(final int offset, final TypeNode node)
	{
		addRelocation(offset, typeSymbol(node.getImplementations()[0]));
	}

	public void writeMethodReference(final int offset, final MethodNode method)
	{
		addRelocation(offset, methodSymbol(method.getReference()));
	}

	public void writeSymbolReference(final int offset, final Symbol symbol)
	{
		addRelocation(offset, symbol);
	}

	public void writeConstantIdReference(final int offset, final TypeNode node)
	{
		writeTableReference(offset, node, "constantId");
	}

	public void writeFileNameReference(final int offset, final TypeNode node)
	{
		writeTableReference(offset, node, "fileName");
	}

	public void writeSwitchTableReference(final int offset, final TypeNode node)
	{
		writeTableReference(offset, node, "switchTable");
	}

	public void writeMethodsReference(final int offset, final TypeNode node)
	{
		writeTableReference(offset, node, "methods");
	}

	public void writeFieldsReference(final int offset, final TypeNode node)
	{
		writeTableReference(offset, node, "fields");
	}

	public void writeAccessTableReference(final int offset, final TypeNode node)
	{
		writeTableReference(offset, node, "accessTable");
	}

	private void writeTableReference(final int offset, final TypeNode node, final String table)
	{
		addRelocation(offset, symbolOf(List.of(table, node)));
	}
}
