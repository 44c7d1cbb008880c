/*
 * A value key for a method made of its name and descriptor, without its owner, so methods of
 * different types with the same signature are equal. SectionOutput keys method-info symbols by it.
 */
package com.bravetor.soar.codegen.rom;

import com.bravetor.soar.model.element.MethodRef;

import java.util.Objects;

/** A method's signature: its name and descriptor. */
public class MethodKey
{
	public MethodKey(final MethodRef method)
	{
		this.name = method.getName();
		this.descriptor = method.getDescriptor();
	}

	public String getName()
	{
		return name;
	}

	public String getDescriptor()
	{
		return descriptor;
	}

	@Override
	public boolean equals(final Object other)
	{
		return other instanceof MethodKey key && name.equals(key.name) && descriptor.equals(key.descriptor);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, descriptor);
	}

	private final String name, descriptor;
}
