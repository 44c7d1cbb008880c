/*
 * An invoke of one method: the owner is the method's owner, and the symbol is the output's method
 * symbol keyed by the method entity, so repeated invokes of one method share one symbol.
 */
package com.bravetor.soar.codegen.link.invoke;

import com.bravetor.soar.codegen.output.SectionOutput;
import com.bravetor.soar.model.element.Entity;
import com.bravetor.soar.model.element.MethodEntity;
import com.is2t.image.model.Symbol;

/** Invokes a method: targets its method symbol. */
public class MethodInvoke extends Invoke
{
	public MethodInvoke(final SymbolTable symbols, final MethodEntity method)
	{
		super(symbols);
		this.method = method;
	}

	@Override
	public Entity getOwnerType()
	{
		return method.getOwner();
	}

	@Override
	public Symbol getSymbol(final SectionOutput output)
	{
		return output.methodSymbol(method);
	}

	private final MethodEntity method;
}
