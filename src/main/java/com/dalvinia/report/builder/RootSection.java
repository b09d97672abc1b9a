/*
 * Top of a report's section tree, with the fixed id "root". getSection searches depth-first,
 * checking each section before its subsections in list order, and returns the first whose id
 * matches, or null.
 */
package com.dalvinia.report.builder;

/** The top section of a report: the whole report. */
public class RootSection extends CompoundSection
{
	public RootSection(String title)
	{
		super("root", title);
	}

	/** The section with the id (this one included), or null. */
	public ReportSection getSection(String id)
	{
		return find(this, id);
	}

	private static ReportSection find(ReportSection section, String id)
	{
		if (section.getId().equals(id))
			return section;
		if (section instanceof CompoundSection)
			for (ReportSection sub : ((CompoundSection) section).getSectionList())
			{
				ReportSection found = find(sub, id);
				if (found != null)
					return found;
			}
		return null;
	}
}
