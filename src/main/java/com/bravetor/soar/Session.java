/*
 * Bundles what one link shares: a reporter and a name formatter created with the session, and the
 * layout options passed in, so every part of one link reports into the same list.
 */
package com.bravetor.soar;

import com.bravetor.soar.codegen.layout.LayoutOptions;
import com.bravetor.soar.util.NameFormatter;

/** What one link shares: its reporter, names and layout options. */
public class Session
{
	public Session(final LayoutOptions layoutOptions)
	{
		this.layoutOptions = layoutOptions;
	}

	public Reporter getReporter()
	{
		return reporter;
	}

	public NameFormatter getNames()
	{
		return names;
	}

	public LayoutOptions getLayoutOptions()
	{
		return layoutOptions;
	}

	private final Reporter reporter = new Reporter();
	private final NameFormatter names = new NameFormatter();
	private final LayoutOptions layoutOptions;
}
