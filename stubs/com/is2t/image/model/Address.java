// Small stand-in for the outside image model, which no registry serves: a located address.
package com.is2t.image.model;

public class Address
{
	public Address(final int value)
	{
		this.value = value;
	}

	public final int value;
}
