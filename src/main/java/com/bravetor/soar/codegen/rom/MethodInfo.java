package com.bravetor.soar.codegen.rom;

import com.bravetor.soar.model.element.Entity;

/** What the image tells of a method: its signature, receiver, reference variables and header. */
public class MethodInfo
{
	public MethodInfo(final MethodKey signature, final Variable receiver, final Variable[] variables, final int header)
	{
		this.signature = signature;
		this.receiver = receiver;
		this.variables = variables;
		this.header = header;
	}

	/** A variable of a type, in size slots from start. */
	public static class Variable
	{
		public Variable(final Entity type, final int start, final int size)
		{
			this.type = type;
			this.start = start;
			this.size = size;
		}

		public final Entity type;
		public final int start, size;
	}

	public final MethodKey signature;
	@SOAR2R.lang.annotation.Nullable
	public final Variable receiver;
	public final Variable[] variables;
	public final int header;
}
