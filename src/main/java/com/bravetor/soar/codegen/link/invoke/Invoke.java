package com.bravetor.soar.codegen.link.invoke;

/** An invoke is its own target, and draws its symbol ids from the table. */
public abstract class Invoke implements InvokeTarget
{
	protected Invoke(final SymbolTable symbols)
	{
		this.symbols = symbols;
	}

	public InvokeTarget getTarget()
	{
		return this;
	}

	@Override
	public int nextSymbolId()
	{
		return symbols.nextSymbolId();
	}

	private final SymbolTable symbols;
}
