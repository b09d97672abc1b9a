/*
 * Base of reports built as a tree of sections under one RootSection. Subclasses fill the root, the
 * editor picks which sections show inside their parents, and saveState and restoreState keep the
 * hidden ids under the report key. getPages() lists the root and every navigable section in
 * depth-first order. writeSection() renders one of them into its own UTF-8 HTML page, named by
 * getPageName(), with index.html for the root. Errors during writing go to the GUI listener, if
 * one is attached, and are then rethrown so the caller still sees them.
 */
package com.dalvinia.report.builder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.dalvinia.datamodel.metrics.renderers.HtmlContext;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportGuiEventListener;
import com.dalvinia.util.PropertyMap;

/**
 * A report made of sections under a root. Each navigable section is written as its own HTML page
 * (with its chart images) into a folder; the root's page is the whole report.
 */
public abstract class CompoundReport implements Report2
{
	protected CompoundReport(String name, String key)
	{
		_name = name;
		_key = key;
		_root = new RootSection(name);
	}

	public String getName()
	{
		return _name;
	}

	public String getReportKey()
	{
		return _key;
	}

	public RootSection getRootSection()
	{
		return _root;
	}

	/** The section shown first: the first sub-section of the root, else the root. */
	public ReportSection getDefaultSection()
	{
		// For example, a root holding testcase1 and testcase2 opens on testcase1, and a root with
		// no sections opens on itself.
		return _root.getSectionList().isEmpty() ? _root : _root.getSectionList().get(0);
	}

	public ReportGuiEventListener getGuiEventListener()
	{
		return _listener;
	}

	public void setGuiEventListener(ReportGuiEventListener listener)
	{
		_listener = listener;
	}

	/**
	 * Shows in their parents exactly the sections whose ids are listed (the root always).
	 * @return whether any section changed
	 */
	public boolean setSectionsVisible(ArrayList<Object> ids)
	{
		boolean changed = false;
		for (ReportSection section : getAllSections())
		{
			// The root can never be hidden. For example, ids ["testcase2"] shows testcase2 and
			// hides testcase1.
			boolean shown = section == _root || ids.contains(section.getId());
			// Once any section's flag flips, changed stays true, which tells the caller the report
			// must be regenerated.
			changed |= shown != section.isShownInParent();
			section.setShownInParent(shown);
		}
		return changed;
	}

	/** Every section, the root first, depth first. */
	public List<ReportSection> getAllSections()
	{
		List<ReportSection> all = new ArrayList<ReportSection>();
		collect(_root, all);
		return all;
	}

	/**
	 * Pre-order recursion adds a section before its sub-sections, which keeps the root first and
	 * each parent before its children.
	 */
	private static void collect(ReportSection section, List<ReportSection> all)
	{
		all.add(section);
		if (section instanceof CompoundSection)
			for (ReportSection sub : ((CompoundSection) section).getSectionList())
				collect(sub, all);
	}

	public void saveState(PropertyMap state)
	{
		List<String> hidden = new ArrayList<String>();
		for (ReportSection section : getAllSections())
			if (!section.isShownInParent())
				hidden.add(section.getId());
		// The key is prefixed with the report key, so each kind of report keeps its own list of
		// hidden sections.
		state.setStringArray(_key + ".#.hidden_sections", hidden.toArray(new String[0]));
	}

	public void restoreState(PropertyMap state)
	{
		// Restoring only hides sections. Sections missing from the list keep their current flag,
		// and ids that no longer resolve to a section are skipped.
		String[] hidden = state == null ? null : state.getStringArray(_key + ".#.hidden_sections");
		if (hidden != null)
			for (String id : hidden)
			{
				ReportSection section = _root.getSection(id);
				if (section != null && section != _root)
					section.setShownInParent(false);
			}
	}

	/** The name of the page file of a section. */
	public static String getPageName(ReportSection section)
	{
		// For example, section testcase1 is written to testcase1.html, and the root, whatever its
		// id, to index.html.
		return section instanceof RootSection ? "index.html" : section.getId() + ".html";
	}

	/**
	 * Writes the section's page (and its images) into the folder. An error is reported to the GUI
	 * listener and rethrown.
	 */
	public File writeSection(ReportSection section, File folder) throws IOException
	{
		try
		{
			// The page is built in memory and written in one step at the end, so a section that
			// throws while writing leaves no file.
			ReportOutput out = new ReportOutput(folder);
			out.html("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").text(_name).html("</title>\n<style>")
					.html(STYLE).html("</style></head><body>\n<h1>").text(section.getTitle()).html("</h1>\n");
			section.write(out);
			out.html("</body></html>\n");
			File page = new File(folder, getPageName(section));
			Files.write(page.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
			return page;
		}
		catch (IOException | RuntimeException e)
		{
			// The listener is optional. Without one, the error is only rethrown.
			if (_listener != null)
				_listener.reportGenerationError(this, e);
			throw e;
		}
	}

	/** The navigable sections: the pages of the report, the root (index) first. */
	public List<ReportSection> getPages()
	{
		// A section that is not navigable gets no page of its own. It can appear only inside its
		// parent's page.
		List<ReportSection> pages = new ArrayList<ReportSection>();
		for (ReportSection section : getAllSections())
			if (section == _root || section.isNavigable())
				pages.add(section);
		return pages;
	}

	static String escape(String text)
	{
		return HtmlContext.INSTANCE.escape(text);
	}

	private static final String STYLE = "body{font-family:sans-serif;font-size:10pt}table{border-collapse:collapse;margin:6px 0}"
			+ "th,td{border:1px solid #bbb;padding:2px 6px;text-align:left}th{background:#e8e8f0}.fail{color:#c00;font-weight:bold}"
			+ ".pass{color:#080}";

	private final String _name;
	private final String _key;
	private final RootSection _root;
	/**
	 * The editor attaches this at runtime. It is marked transient, so it is left out of any
	 * serialized form.
	 */
	private transient ReportGuiEventListener _listener;
}
