/*
 * Tables a caller-chosen array of metrics; the base constructor drops those the set definition
 * lacks, and the elapsed time, while keeping the array's order.
 */
package com.dalvinia.datamodel.metrics;

import java.util.Arrays;

/** The chosen metrics of a set (those the set has), in the given order, as a table. */
public class CustomMetricSetTabularModel extends MetricSetTabularModel
{
	public CustomMetricSetTabularModel(MetricSetDefinition set_def, IMetricSet set, MetricDefinition[] metrics)
	{
		super(set_def, set, Arrays.asList(metrics));
	}
}
