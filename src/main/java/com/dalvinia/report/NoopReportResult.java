/*
 * A dispatch result that never asks for regeneration. It carries only the subject string the
 * handler gives it.
 */
package com.dalvinia.report;

/** An action that left the report unchanged; keeps what it acted on (e.g. a help id). */
public class NoopReportResult implements ReportDispatchResult
{
	public NoopReportResult(String subject)
	{
		_subject = subject;
	}

	public String getSubject()
	{
		return _subject;
	}

	public boolean isReportChanged()
	{
		return false;
	}

	private final String _subject;
}
