package com.bravetor.soar.model;

import com.bravetor.soar.model.element.MethodEntity;

/** The part of a unit that is already in the image: its nodes, methods and byte code. */
public class InternedContent
{
	/** The code is never null: empty when there is none. */
	public InternedContent(final TypeNode[] nodes, final MethodEntity[] methods, final byte[] code)
	{
		this.nodes = nodes;
		this.methods = methods;
		this.code = code;
	}

	public TypeNode[] getNodes()
	{
		return nodes;
	}

	public MethodEntity[] getMethods()
	{
		return methods;
	}

	public byte[] getCode()
	{
		return code;
	}

	public boolean hasExtraCode()
	{
		return code.length > 0;
	}

	private final TypeNode[] nodes;
	private final MethodEntity[] methods;
	private final byte[] code;
}
