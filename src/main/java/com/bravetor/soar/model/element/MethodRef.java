/*
 * What a method reference exposes: owner, name and descriptor, as MethodEntity implements them.
 */
package com.bravetor.soar.model.element;

public interface MethodRef
{
	ClassEntity getOwner();

	String getName();

	String getDescriptor();
}
