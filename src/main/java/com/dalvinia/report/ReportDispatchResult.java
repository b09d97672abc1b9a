package com.dalvinia.report;

/** What handling a GUI action from a report did. */
public interface ReportDispatchResult
{
	/** Whether the report must be regenerated. */
	boolean isReportChanged();
}
