package com.bravetor.soar.model;

import com.bravetor.soar.model.element.Entity;

public class ArrayTypes
{
	private record Descriptor(Entity type)
	{
	}

	/** The key whose symbol is the array type's descriptor. */
	public Object descriptorOf(final Entity type)
	{
		return new Descriptor(type);
	}
}
