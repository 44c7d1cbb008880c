package com.bravetor.soar.codegen.section;

import com.bravetor.soar.codegen.output.SectionOutput;

/** Writes one section into an output, at the given alignment. */
public abstract class SectionWriter
{
	protected SectionWriter(final SectionOutput output, final int alignment)
	{
		this.output = output;
		this.alignment = alignment;
	}

	public abstract void write();

	protected final SectionOutput output;
	protected final int alignment;
}
