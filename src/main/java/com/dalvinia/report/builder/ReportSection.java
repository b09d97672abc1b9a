/*
 * Base of a report's sections: each holds a fixed id and title and writes its body into a
 * ReportOutput through the abstract write. Each also carries a mutable flag saying whether its
 * parent's page includes it, which is true until setShownInParent changes it.
 */
package com.dalvinia.report.builder;

import java.io.IOException;

/**
 * A section of a report: an id (unique in the report), a title, and content it writes as HTML.
 * A section can be hidden from the page of its parent.
 */
public abstract class ReportSection
{
	protected ReportSection(String id, String title)
	{
		_id = id;
		_title = title;
	}

	public String getId()
	{
		return _id;
	}

	public String getTitle()
	{
		return _title;
	}

	/** Whether the section is listed in the section chooser. */
	public boolean isNavigable()
	{
		// Always true here, so a subclass must override this to leave a section out of the
		// chooser.
		return true;
	}

	public boolean isShownInParent()
	{
		return _shown;
	}

	public void setShownInParent(boolean shown)
	{
		_shown = shown;
	}

	/** Writes the content (without the title). */
	public abstract void write(ReportOutput out) throws IOException;

	@Override
	public String toString()
	{
		return _title;
	}

	private final String _id;
	private final String _title;
	private boolean _shown = true;
}
