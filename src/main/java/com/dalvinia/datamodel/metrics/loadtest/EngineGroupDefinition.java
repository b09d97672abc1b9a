/*
 * A set definition that carries no metrics of its own and only groups the engine sets.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.util.List;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/** Holds the metric sets of the load engines of a test. */
public class EngineGroupDefinition extends MetricSetDefinition
{
	public EngineGroupDefinition(int set_id)
	{
		super(set_id, "Engines");
	}

	@Override
	public List<EngineMetricSetDefinition> getSubsets()
	{
		// Both views return the subset list itself through the unchecked cast, so only
		// EngineMetricSetDefinition objects may be added as subsets.
		return typedSubsets();
	}

	public List<EngineMetricSetDefinition> getEngineList()
	{
		return typedSubsets();
	}

	public EngineMetricSetDefinition getEngineMetricDefinition(int index)
	{
		return getEngineList().get(index);
	}

	private static final long serialVersionUID = 1L;
}
