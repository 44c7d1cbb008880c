package com.bravetor.soar.codegen;

import com.bravetor.soar.model.element.MethodEntity;

/** A method the image declares without a node of its own. */
public class MethodDeclaration
{
	public MethodDeclaration(final MethodEntity method)
	{
		this.method = method;
	}

	public MethodEntity getMethod()
	{
		return method;
	}

	public boolean isNative()
	{
		return method.isNative();
	}

	private final MethodEntity method;
}
