package com.bravetor.soar.util;

import com.bravetor.soar.model.element.ClassEntity;
import com.bravetor.soar.model.element.Entity;
import com.bravetor.soar.model.element.MethodEntity;

public class NameFormatter
{
	/** A class as its dotted name, a method as owner.name followed by its descriptor. */
	public String format(final Entity entity)
	{
		if (entity instanceof MethodEntity method)
		{
			return format(method.getOwner()) + '.' + method.getName() + method.getDescriptor();
		}
		return ((ClassEntity) entity).getClassName().replace('/', '.');
	}
}
