/*
 * Exports page by page. The caller loops on hasMoreWork() and doWork(), reads workDone() and
 * workToDo() for progress, and then calls close(). The page list is taken once, when the exporter
 * is built, so later changes to the report's sections are not seen.
 */
package com.dalvinia.report.builder;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Writes the pages of a report into the destination folder, one page per unit of work, so a job
 * can show progress and cancel between pages.
 */
public class ReportExporter
{
	public ReportExporter(ReportExportConfig config)
	{
		this(config, config._destination);
	}

	protected ReportExporter(ReportExportConfig config, File folder)
	{
		_config = config;
		_folder = folder;
		_pages = config._report.getPages();
	}

	public boolean hasMoreWork()
	{
		return _done < _pages.size();
	}

	/** Writes the next page; @return its title, for progress display. */
	public String doWork() throws IOException
	{
		// Calling this after the last page throws IndexOutOfBoundsException.
		ReportSection section = _pages.get(_done);
		// Creates the folder, and any missing parents, if it is absent. It does nothing when the
		// folder exists.
		_folder.mkdirs();
		_config._report.writeSection(section, _folder);
		// The counter advances only after the page is written, so a page that failed is tried
		// again on the next call.
		_done++;
		return section.getTitle();
	}

	public int workDone()
	{
		return _done;
	}

	public int workToDo()
	{
		return _pages.size();
	}

	/** Ends the export. */
	public void close() throws IOException
	{
	}

	protected final ReportExportConfig _config;
	protected final File _folder;
	private final List<ReportSection> _pages;
	private int _done;
}
