package com.bravetor.soar.codegen.rom;

import com.is2t.image.model.Section;
import com.is2t.image.model.Symbol;
import com.bravetor.soar.codegen.output.CodeSectionOutput;

/** The code generated into one output, and the data section its methods are placed in. */
public class GeneratedCode
{
	public static final String SECTION_TYPE = "code";

	public GeneratedCode(final CodeSectionOutput output)
	{
		this.output = output;
	}

	public final CodeSectionOutput output;
	public final Symbol baseSymbol = new Symbol("base");
	public final Section dataSection = new Section();
}
