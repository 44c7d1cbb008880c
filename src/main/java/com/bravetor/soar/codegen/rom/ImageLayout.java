package com.bravetor.soar.codegen.rom;

/** Lays generated code out into image bytes. */
public abstract class ImageLayout
{
	public abstract void addCode(GeneratedCode code);

	/** Null before any code was added. */
	public abstract byte[] toBytes();
}
