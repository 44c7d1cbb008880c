package com.bravetor.soar.loader;

public class LoaderErrors
{
	/** An error whose message is its code. */
	public RuntimeException error(final int code)
	{
		return new RuntimeException(String.valueOf(code));
	}
}
