/*
 * Tables every metric of the set definition in its order, except the elapsed time, which the base
 * skips.
 */
package com.dalvinia.datamodel.metrics;

/** All metrics of a set as a table. */
public class SimpleMetricSetTabularModel extends MetricSetTabularModel
{
	public SimpleMetricSetTabularModel(MetricSetDefinition set_def, IMetricSet set)
	{
		super(set_def, set, set_def.getDefinitionList());
	}
}
