/*
 * Metric set shared by every step of a testcase, whether an HTTP page or some other kind of step.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/** The metric set of one step of a testcase: a page of an HTTP testcase or a browser step. */
public class PageStepMetricSetDefinition extends MetricSetDefinition
{
	public PageStepMetricSetDefinition(int set_id, String name)
	{
		// Every step uses the page metric list, so all steps sample the same metrics.
		super(set_id, name, PredefinedMetricDefinition.PAGE_METRICS);
	}

	private static final long serialVersionUID = 1L;
}
