/*
 * An invoke of a type node: the owner and the symbol both come from the node's type, so it
 * resolves to the same symbol as typeSymbol for that type.
 */
package com.bravetor.soar.codegen.link.invoke;

import com.bravetor.soar.codegen.output.SectionOutput;
import com.bravetor.soar.model.TypeNode;
import com.bravetor.soar.model.element.Entity;
import com.is2t.image.model.Symbol;

/** Invokes a node: targets its type symbol. */
public class NodeInvoke extends Invoke
{
	public NodeInvoke(final SymbolTable symbols, final TypeNode node)
	{
		super(symbols);
		this.node = node;
	}

	@Override
	public Entity getOwnerType()
	{
		return node.getType();
	}

	@Override
	public Symbol getSymbol(final SectionOutput output)
	{
		return output.nodeSymbol(node);
	}

	private final TypeNode node;
}
