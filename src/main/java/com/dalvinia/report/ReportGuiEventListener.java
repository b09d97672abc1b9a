/*
 * Callbacks from a report to the editor showing it: generation errors, action links routed through
 * ReportManager.dispatch, and help requests.
 */
package com.dalvinia.report;

import com.dalvinia.report.builder.GuiPassthroughAction;

/** The editor showing a report: hears of errors while generating it and of actions clicked in it. */
public interface ReportGuiEventListener
{
	/** @return true when the error was shown to the user. */
	boolean reportGenerationError(Report2 report, Throwable error);

	ReportDispatchResult handleGuiAction(GuiPassthroughAction action);

	/** Shows the help topic with the id. */
	void helpRequested(String help_id);
}
