// Small stand-in for the outside image model, which no registry serves: a chunk of raw data.
package com.is2t.image.model;

import com.is2t.image.values.IntValue;

public class DataChunk
{
	public DataChunk(final String type, final int kind, final int flags, final IntValue address, final int length, final int offset, final byte[] bytes)
	{
		this.length = length;
		this.bytes = bytes;
	}

	public final int length;
	public final byte[] bytes;
}
