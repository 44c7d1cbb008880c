package com.bravetor.soar.codegen.rom;

import com.bravetor.soar.codegen.MethodCodeWriter;
import com.bravetor.soar.codegen.RomImageBuilder;
import com.bravetor.soar.codegen.output.CodeSectionOutput;

/** The nodes section writer of a ROM image. */
public class RomMethodCodeWriter extends MethodCodeWriter
{
	public RomMethodCodeWriter(final RomImageBuilder builder, final CodeSectionOutput output)
	{
		super(builder, output);
	}
}
