package com.bravetor.soar.model;

import com.bravetor.soar.model.element.ClassEntity;
import com.bravetor.soar.model.element.MethodEntity;

/** The method the image starts with, in its owner type. */
public class EntryPoint
{
	public EntryPoint(final MethodEntity method)
	{
		this.method = method;
	}

	public ClassEntity getType()
	{
		return method.getOwner();
	}

	public MethodEntity getMethod()
	{
		return method;
	}

	private final MethodEntity method;
}
