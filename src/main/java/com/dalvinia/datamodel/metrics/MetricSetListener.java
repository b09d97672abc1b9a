/*
 * Receives each sample as it is added to a set, so views can update live.
 */
package com.dalvinia.datamodel.metrics;

/** Hears of samples added to a metric set. */
public interface MetricSetListener
{
	void sampleAdded(IMetricSet metrics, ISample sample);
}
