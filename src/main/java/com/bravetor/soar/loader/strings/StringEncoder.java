package com.bravetor.soar.loader.strings;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringEncoder
{
	public static final int HEADER_SIZE = 24;

	/** The length of the bytes, then their SHA-1 digest: HEADER_SIZE bytes. */
	public static byte[] encode(final byte[] bytes)
	{
		try
		{
			return ByteBuffer.allocate(HEADER_SIZE).putInt(bytes.length).put(MessageDigest.getInstance("SHA-1").digest(bytes)).array();
		}
		catch (final NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
