/*
 * Makes link errors as plain RuntimeExceptions whose message is the numeric code followed by the
 * arguments, each separated by one space; each named factory fixes one code. Example:
 * mainTypeNotCompatible("A", "B") gives "62 A B".
 */
package com.bravetor.soar.codegen;

/** Link errors: the message is the code, then the arguments. */
public class LinkErrors
{
	public RuntimeException error(final int code, final String... args)
	{
		// With no arguments String.join yields nothing, so the message is the code followed by a
		// trailing space.
		return new RuntimeException(code + " " + String.join(" ", args));
	}

	public RuntimeException mainTypeInterned(final String type)
	{
		return error(61, type);
	}

	public RuntimeException mainTypeNotCompatible(final String type, final String container)
	{
		return error(62, type, container);
	}

	public RuntimeException mainTypeInvalid(final String type)
	{
		return error(63, type);
	}

	public RuntimeException nodeNotVirtual(final String node, final String origin)
	{
		return error(70, node, origin);
	}

	public RuntimeException invalidImplementationProvider(final String node, final String provider, final String origin)
	{
		return error(71, node, provider, origin);
	}
}
