// Small stand-in for the outside image model, which no registry serves: an image section. Its
// position is how far it is filled; bytes is null for a section of zeros.
package com.is2t.image.model;

public class Section
{
	public int position;
	public int address;
	public byte[] bytes;
}
