// Small stand-in for the outside image model, which no registry serves: a symbol placed at an offset
// in a section, with a size, and an address once located.
package com.is2t.image.model;

public class Symbol
{
	public Symbol(final String name)
	{
		this.name = name;
	}

	public void setAddress(final Address address)
	{
		this.address = address;
	}

	public final String name;
	public Address address;
	public int size;
	public Section section;
	public int offset;
}
