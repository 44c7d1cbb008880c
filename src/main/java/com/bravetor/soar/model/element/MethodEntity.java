/*
 * Identifies a method by owner, name and descriptor, interning both strings so equals can compare
 * them by reference. It also carries link results that are set later: an index, or a dispatcher
 * with targets.
 */
package com.bravetor.soar.model.element;

import java.util.Objects;

/** A method: owner, interned name and descriptor, and either an index or its targets. */
public class MethodEntity extends Entity implements MethodRef
{
	public MethodEntity(final ClassEntity owner, final String name, final String descriptor, final boolean isNative)
	{
		this.owner = owner;
		this.name = name.intern();
		this.descriptor = descriptor.intern();
		this.isNative = isNative;
	}

	public void setIndex(final int index)
	{
		this.index = index;
	}

	/** The dispatcher is referenced when there are several targets. */
	public void setTargets(final MethodRef dispatcher, final MethodRef... targets)
	{
		this.dispatcher = dispatcher;
		this.targets = targets;
	}

	@Override
	public ClassEntity getOwner()
	{
		return owner;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescriptor()
	{
		return descriptor;
	}

	public String toDescriptor()
	{
		return name + descriptor;
	}

	public boolean isNative()
	{
		return isNative;
	}

	public boolean hasIndex()
	{
		// The index starts at -1, so this is false until setIndex gives zero or more.
		return index >= 0;
	}

	public int getIndex()
	{
		return index;
	}

	public boolean hasTargets()
	{
		// targets starts as an empty array, so this is false until setTargets receives at least
		// one target.
		return targets.length > 0;
	}

	public int getTargetCount()
	{
		return targets.length;
	}

	public MethodRef getDispatcher()
	{
		return dispatcher;
	}

	public MethodRef getSingleTarget()
	{
		// Reads targets[0], so it throws when there are no targets; check hasTargets first.
		return targets[0];
	}

	@Override
	public boolean equals(final Object other)
	{
		// Comparing name and descriptor by reference is enough because the constructor interns
		// both; the owner goes through ClassEntity.equals.
		return other instanceof MethodEntity method && owner.equals(method.owner) && name == method.name && descriptor == method.descriptor;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(owner, name, descriptor);
	}

	private final ClassEntity owner;
	private final String name, descriptor;
	private final boolean isNative;
	private int index = -1;
	private MethodRef dispatcher;
	private MethodRef[] targets = {};
}
