package com.bravetor.soar.model;

import com.bravetor.soar.model.element.MethodEntity;

/** A method of a node, compiled when it has code. */
public class MethodNode
{
	public MethodNode(final MethodEntity reference, final boolean isStatic, final byte[] code)
	{
		this.reference = reference;
		this.isStatic = isStatic;
		this.code = code;
	}

	public MethodEntity getReference()
	{
		return reference;
	}

	public byte[] getCode()
	{
		return code;
	}

	public boolean isCompiled()
	{
		return code != null;
	}

	public boolean isNative()
	{
		return reference.isNative();
	}

	/** Compiled to no code at all. */
	public boolean isEmpty()
	{
		return code != null && code.length == 0;
	}

	public boolean isStatic()
	{
		return isStatic;
	}

	private final MethodEntity reference;
	private final boolean isStatic;
	private final byte[] code;
}
