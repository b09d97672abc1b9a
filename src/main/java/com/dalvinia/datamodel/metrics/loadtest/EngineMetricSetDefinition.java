/*
 * Gives each engine the base engine metric list, so all engine samples share one value order.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/** The metric set of one load engine. */
public class EngineMetricSetDefinition extends MetricSetDefinition
{
	public EngineMetricSetDefinition(int set_id, String engine_name)
	{
		// The engine name becomes the set name, which toString returns for display.
		super(set_id, engine_name, PredefinedMetricDefinition.BASE_ENGINE_METRICS);
	}

	private static final long serialVersionUID = 1L;
}
