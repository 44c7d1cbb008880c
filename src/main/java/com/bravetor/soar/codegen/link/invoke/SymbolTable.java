package com.bravetor.soar.codegen.link.invoke;

/** Hands out symbol ids, from 0 up. */
public class SymbolTable
{
	public int nextSymbolId()
	{
		return nextId++;
	}

	private int nextId;
}
