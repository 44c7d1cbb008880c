// Small stand-in for the outside image model, which no registry serves: a section of the image. Its
// position is how far it is filled, so its length; bytes is null for a section that stays zeros.
package com.is2t.image.model;

public class Section
{
	public int position;
	public int address;
	public byte[] bytes;
}
