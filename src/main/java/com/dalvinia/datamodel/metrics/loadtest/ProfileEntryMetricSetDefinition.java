/*
 * Metric set of one testcase of the load profile, keeping the testcase it describes; its step sets
 * hang below it.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.util.List;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

/** The metric set of one testcase of the load profile; its subsets are the testcase's pages (steps). */
public class ProfileEntryMetricSetDefinition extends MetricSetDefinition
{
	public ProfileEntryMetricSetDefinition(int set_id, ITestcase testcase)
	{
		super(set_id, testcase.getName(), PredefinedMetricDefinition.PROFILE_ENTRY_METRICS);
		_testcase = testcase;
	}

	public ITestcase getTestcase()
	{
		return _testcase;
	}

	public List<PageStepMetricSetDefinition> getPageStepMetricDefinitions()
	{
		// For an HTTP testcase these are the page sets added by LoadtestResultDefinition; for any
		// other testcase that method adds none.
		return typedSubsets();
	}

	private static final long serialVersionUID = 1L;

	private final ITestcase _testcase;
}
