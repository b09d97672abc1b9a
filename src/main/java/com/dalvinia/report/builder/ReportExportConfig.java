/*
 * Mutable export settings shared with the exporters. Only the report is fixed; the name,
 * destination and zip flag are set afterwards.
 */
package com.dalvinia.report.builder;

import java.io.File;

/** What to export: the report, under which name, to which folder or zip file. */
public class ReportExportConfig
{
	public ReportExportConfig(CompoundReport report)
	{
		_report = report;
	}

	public final CompoundReport _report;
	public String _name;
	/** The folder, or the zip file when {@link #_zip}. */
	public File _destination;
	public boolean _zip;
}
