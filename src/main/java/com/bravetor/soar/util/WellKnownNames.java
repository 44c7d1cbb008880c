package com.bravetor.soar.util;

/** The names the writers compare with ==: literals, so the same instances as every interned name. */
public class WellKnownNames
{
	public final String objectTypeName = "java/lang/Object";
	public final String stringTypeName = "java/lang/String";
	public final String rootClassName = "java/lang/Object";
	public final String constructorName = "<init>";
	public final String constructorDescriptor = "()V";
	public final String staticInitializerName = "<clinit>";
	public final String staticInitializerDescriptor = "()V";
	public final String specialMethodName = "finalize";
	public final String specialMethodDescriptor = "()V";
}
