/*
 * What the code writer needs from a call target: its owning type, a fresh symbol id, and the
 * symbol its address resolves to in an output.
 */
package com.bravetor.soar.codegen.link.invoke;

import com.bravetor.soar.codegen.output.SectionOutput;
import com.bravetor.soar.model.element.Entity;
import com.is2t.image.model.Symbol;

/** What an invoke calls. */
public interface InvokeTarget
{
	Entity getOwnerType();

	int nextSymbolId();

	Symbol getSymbol(SectionOutput output);
}
