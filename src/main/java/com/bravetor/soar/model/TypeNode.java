/*
 * Describes one type for image building: its class, its super class, a bit set of flags read by
 * the is and has methods, and its methods. Initializers and implementations are set after
 * construction through setters that return the node for chaining, and both start as empty arrays.
 * findMethod and hasNativeMethods scan the methods array in order.
 */
package com.bravetor.soar.model;

import com.bravetor.soar.model.element.ClassEntity;

/** A type of the unit with its flags, methods, initializers and implementations. */
public class TypeNode
{
	/**
	 * Each flag is its own bit, so flags combine with |; for example STATIC | FROZEN is 5, and
	 * then both isStatic and isFrozen hold.
	 */
	public static final int STATIC = 1, VIRTUAL = 2, FROZEN = 4, C_STRING_NAME = 8;

	/** The super type is null for the root class. */
	public TypeNode(final ClassEntity type, final ClassEntity superType, final int flags, final MethodNode... methods)
	{
		this.type = type;
		this.superType = superType;
		this.flags = flags;
		this.methods = methods;
	}

	public TypeNode setInitializers(final MethodNode... initializers)
	{
		this.initializers = initializers;
		return this;
	}

	public TypeNode setImplementations(final ClassEntity... implementations)
	{
		this.implementations = implementations;
		return this;
	}

	public ClassEntity getType()
	{
		return type;
	}

	public ClassEntity getSuperType()
	{
		return superType;
	}

	public boolean isStatic()
	{
		return (flags & STATIC) != 0;
	}

	public boolean isVirtual()
	{
		return (flags & VIRTUAL) != 0;
	}

	public boolean isFrozen()
	{
		return (flags & FROZEN) != 0;
	}

	public boolean hasCStringName()
	{
		return (flags & C_STRING_NAME) != 0;
	}

	public MethodNode[] getMethods()
	{
		return methods;
	}

	public MethodNode[] getInitializers()
	{
		return initializers;
	}

	public ClassEntity[] getImplementations()
	{
		return implementations;
	}

	/** The method with this name and descriptor, or null. */
	public MethodNode findMethod(final String name, final String descriptor)
	{
		for (final MethodNode method: methods)
		{
			// Uses equals, so any String works as an argument even though the entity interns its
			// name and descriptor; the first match in array order wins.
			if (method.getReference().getName().equals(name) && method.getReference().getDescriptor().equals(descriptor))
			{
				return method;
			}
		}
		return null;
	}

	public boolean hasNativeMethods()
	{
		for (final MethodNode method: methods)
		{
			if (method.isNative())
			{
				return true;
			}
		}
		return false;
	}

	private final ClassEntity type, superType;
	private final int flags;
	private final MethodNode[] methods;
	private MethodNode[] initializers = {};
	private ClassEntity[] implementations = {};
}
