/*
 * A section whose content is that of its children. write() emits, in insertion order, an h2
 * anchored by each shown child's id, followed by that child's own output. Hidden children are
 * skipped together with their headings.
 */
package com.dalvinia.report.builder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A section made of sections: its content is that of its sub-sections shown in it, each titled. */
public class CompoundSection extends ReportSection
{
	public CompoundSection(String id, String title)
	{
		super(id, title);
	}

	public List<ReportSection> getSectionList()
	{
		return _sections;
	}

	/**
	 * Returns this, so that several adds can be chained.
	 */
	public CompoundSection add(ReportSection section)
	{
		_sections.add(section);
		return this;
	}

	@Override
	public void write(ReportOutput out) throws IOException
	{
		for (ReportSection section : _sections)
			if (section.isShownInParent())
			{
				out.html("<h2 id=\"" + section.getId() + "\">").text(section.getTitle()).html("</h2>\n");
				section.write(out);
			}
	}

	private final List<ReportSection> _sections = new ArrayList<ReportSection>();
}
