/*
 * Root metric set of a whole load test; the testcase sets hang directly below it.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.util.List;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/** The metric set of the whole test; its subsets are the testcases (profile entries). */
public class TestSummaryMetricDefinition extends MetricSetDefinition
{
	public TestSummaryMetricDefinition(int set_id, String name)
	{
		super(set_id, name, PredefinedMetricDefinition.SUMMARY_METRICS);
	}

	public List<ProfileEntryMetricSetDefinition> getProfileEntryDefinitions()
	{
		// LoadtestResultDefinition adds only testcase sets below the summary.
		return typedSubsets();
	}

	private static final long serialVersionUID = 1L;
}
