/*
 * Derives a MethodInfo by scanning the method's descriptor one parameter at a time, counting
 * argument slots from 1 for instance methods and from 0 for static ones. Each reference parameter
 * whose type the builder reports as known becomes a variable at its slot, and the final slot count
 * becomes the header.
 */
package com.bravetor.soar.codegen.rom;

import com.bravetor.soar.codegen.RomImageBuilder;
import com.bravetor.soar.model.MethodNode;
import com.bravetor.soar.model.element.ClassEntity;
import com.bravetor.soar.model.element.EntityKind;
import com.bravetor.soar.model.element.MethodEntity;
import com.bravetor.util.ObjectList;

/**
 * Builds a method's info: the receiver in slot 0 unless the method is static, a variable for each
 * parameter of a known reference type at its argument slot, and the argument slot count as header.
 */
public class MethodInfoBuilder
{
	public MethodInfoBuilder(final RomImageBuilder builder, final MethodNode method)
	{
		this.builder = builder;
		this.method = method;
	}

	public MethodInfo build()
	{
		final MethodEntity reference = method.getReference();
		final String descriptor = reference.getDescriptor();
		final ObjectList<MethodInfo.Variable> variables = new ObjectList<>();
		int slot = method.isStatic() ? 0 : 1;
		int i = 1;
		while (descriptor.charAt(i) != ')')
		{
			final char first = descriptor.charAt(i);
			int end = i;
			// Skips array dimensions; an object type then ends at ';', and any other type ends at
			// its single character.
			while (descriptor.charAt(end) == '[')
			{
				end++;
			}
			if (descriptor.charAt(end) == 'L')
			{
				end = descriptor.indexOf(';', end);
			}
			if (first == 'L' || first == '[')
			{
				// An object type drops the L and the ';'; an array keeps its whole descriptor,
				// brackets included.
				final ClassEntity type = new ClassEntity(first == 'L' ? descriptor.substring(i + 1, end) : descriptor.substring(i, end + 1), EntityKind.CLASS);
				if (builder.isKnownType(type))
				{
					variables.add(new MethodInfo.Variable(type, slot, 1));
				}
			}
			// Example: instance "(Lapp/Widget;J)V" puts Widget at slot 1, J takes slots 2 and 3,
			// and the header is 4. An array of long starts with '[', so it takes one slot.
			slot += (first == 'J' || first == 'D') ? 2 : 1;
			i = end + 1;
		}
		final MethodInfo.Variable receiver = method.isStatic() ? null : new MethodInfo.Variable(reference.getOwner(), 0, 1);
		return new MethodInfo(new MethodKey(reference), receiver, variables.toArray(new MethodInfo.Variable[0]), slot);
	}

	private final RomImageBuilder builder;
	private final MethodNode method;
}
