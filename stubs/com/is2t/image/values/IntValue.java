// Small stand-in for the outside image values, which no registry serves: an int value.
package com.is2t.image.values;

public class IntValue
{
	public IntValue(final int value)
	{
		this.value = value;
	}

	public final int value;
}
