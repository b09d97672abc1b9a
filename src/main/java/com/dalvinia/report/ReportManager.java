/*
 * Keeps one process-wide registry from generated ids to open reports, so a link that carries a
 * report id can be routed back to that report's editor. register() hands out ids from an atomic
 * counter, and dispatch() looks the report up by id. Only a CompoundReport with a listener
 * attached receives the parsed action. The maps are concurrent, so reports can be registered and
 * looked up from several threads.
 */
package com.dalvinia.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.dalvinia.report.builder.GuiPassthroughAction;

/**
 * Knows the open reports by id, so that an action link clicked in a shown report reaches the
 * editor of that report.
 */
public class ReportManager
{
	public static ReportManager getInstance()
	{
		return INSTANCE;
	}

	/** @return the report's id (the same id when it is registered already). */
	public String register(Report2 report)
	{
		// The scan compares by identity, so a report object registered again keeps its first id.
		for (Map.Entry<String, Report2> entry : _reports.entrySet())
			if (entry.getValue() == report)
				return entry.getKey();
		// Ids count up from r1 and are never reused after a deregister. For example, the third new
		// report gets "r3".
		String id = "r" + _next.incrementAndGet();
		_reports.put(id, report);
		return id;
	}

	/** Forgets the report; unknown reports are ignored. */
	public void deregister(Report2 report)
	{
		// Removing through the values view drops the first map entry whose report equals the given
		// one.
		_reports.values().remove(report);
	}

	public Report2 find(String id)
	{
		return _reports.get(id);
	}

	/** Passes an action link ("action:command?name=value&...") of a report to its editor; null when none listens. */
	public ReportDispatchResult dispatch(String report_id, String link)
	{
		Report2 report = find(report_id);
		// Reports that are not a CompoundReport, and unknown ids (null), get no dispatch.
		if (!(report instanceof com.dalvinia.report.builder.CompoundReport))
			return null;
		ReportGuiEventListener listener = ((com.dalvinia.report.builder.CompoundReport) report).getGuiEventListener();
		return listener == null ? null : listener.handleGuiAction(GuiPassthroughAction.parse(link));
	}

	private static final ReportManager INSTANCE = new ReportManager();

	private final Map<String, Report2> _reports = new ConcurrentHashMap<String, Report2>();
	private final AtomicInteger _next = new AtomicInteger();
}
