/*
 * Contract between a report and its editors: a name, a key that prefixes the report's stored
 * editor state, a listener slot, and a save and restore pair that use the same PropertyMap keys.
 */
package com.dalvinia.report;

import com.dalvinia.util.PropertyMap;

/** A report that the report editors show and export. */
public interface Report2
{
	String getName();

	/** Prefix of the report's keys in stored editor state, e.g. "loadtest2". */
	String getReportKey();

	/** The editor that hears of generation errors and GUI actions; null to detach. */
	void setGuiEventListener(ReportGuiEventListener listener);

	void saveState(PropertyMap state);

	/** Restores what {@link #saveState} stored; a null state is ignored. */
	void restoreState(PropertyMap state);
}
