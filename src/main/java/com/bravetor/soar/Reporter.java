package com.bravetor.soar;

import com.bravetor.util.ObjectList;

/** Keeps the problems reported, so a link goes on and the caller reads them afterwards. */
public class Reporter
{
	public void report(final RuntimeException problem)
	{
		reports.add(problem.getMessage());
	}

	public void reportFor(final String context, final RuntimeException problem)
	{
		reports.add(context + ": " + problem.getMessage());
	}

	public ObjectList<String> getReports()
	{
		return reports;
	}

	private final ObjectList<String> reports = new ObjectList<>();
}
