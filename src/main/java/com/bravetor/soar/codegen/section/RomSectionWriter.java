package com.bravetor.soar.codegen.section;

import com.bravetor.soar.codegen.RomImageBuilder;
import com.bravetor.soar.codegen.output.SectionOutput;
import com.bravetor.soar.model.MethodNode;
import com.bravetor.soar.model.element.ClassEntity;

/** The tail of a ROM image: a reference to the method info of each compiled method of the compiled nodes. */
public class RomSectionWriter extends SectionWriter
{
	public RomSectionWriter(final RomImageBuilder builder, final SectionOutput output, final int alignment)
	{
		super(output, alignment);
		this.builder = builder;
	}

	@Override
	public void write()
	{
		output.align(alignment);
		for (final ClassEntity node: builder.getCompiledNodes())
		{
			for (final MethodNode method: builder.resolveType(node).getMethods())
			{
				if (method.isCompiled())
				{
					output.reserve(4);
					output.addRelocation(0, output.methodInfoSymbol(builder.getMethodFor(method)));
					output.advance(4);
				}
			}
		}
	}

	private final RomImageBuilder builder;
}
