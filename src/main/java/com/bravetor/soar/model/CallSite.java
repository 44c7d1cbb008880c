/*
 * Holds the one method that a call targets, fixed when the call site is built.
 */
package com.bravetor.soar.model;

import com.bravetor.soar.model.element.MethodEntity;

public class CallSite
{
	public CallSite(final MethodEntity target)
	{
		this.target = target;
	}

	public MethodEntity getTarget()
	{
		return target;
	}

	private final MethodEntity target;
}
