/*
 * Collects text through append and hands it out as UTF-8 bytes; each toByteArray call encodes
 * everything appended so far.
 */
package com.bravetor.soar.util;

import java.nio.charset.StandardCharsets;

public class ByteStringBuilder
{
	public ByteStringBuilder append(final String text)
	{
		builder.append(text);
		return this;
	}

	public byte[] toByteArray()
	{
		return builder.toString().getBytes(StandardCharsets.UTF_8);
	}

	private final StringBuilder builder = new StringBuilder();
}
