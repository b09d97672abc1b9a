package com.dalvinia.datamodel.metrics;

/**
 * The values of all metrics of a set at one sample time.
 */
public interface ISample
{
	/** Milliseconds since the start of the test. */
	long getTime();

	/** The value of the metric at the index in the set's definition, or null. */
	Object getMetric(int index);
}
