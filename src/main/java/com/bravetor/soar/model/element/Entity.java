/*
 * Base of class and method entities: not an array unless a subclass says so, and described through
 * a NameFormatter.
 */
package com.bravetor.soar.model.element;

import com.bravetor.soar.util.NameFormatter;

public abstract class Entity
{
	public boolean isArray()
	{
		return false;
	}

	public String describe(final NameFormatter names)
	{
		return names.format(this);
	}
}
