package com.bravetor.soar.codegen.layout;

/** The image's base address and its section kinds. */
public class LayoutOptions
{
	public LayoutOptions(final int baseAddress)
	{
		this.baseAddress = baseAddress;
	}

	public int getBaseAddress()
	{
		return baseAddress;
	}

	public String getCodeStart()
	{
		return "codeStart";
	}

	private final int baseAddress;
}
