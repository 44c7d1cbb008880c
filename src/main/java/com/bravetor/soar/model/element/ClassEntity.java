package com.bravetor.soar.model.element;

/** A class by its internal name, which is interned so names compare with ==. */
public class ClassEntity extends Entity
{
	public ClassEntity(final String name, final EntityKind kind)
	{
		this.name = name.intern();
	}

	public String getClassName()
	{
		return name;
	}

	@Override
	public boolean isArray()
	{
		return name.startsWith("[");
	}

	@Override
	public boolean equals(final Object other)
	{
		return other instanceof ClassEntity type && name == type.name;
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	/** The entity this one came from. */
	public Entity origin = this;
	private final String name;
}
