/*
 * Gives read access to a set's samples together with listener registration, so stored and live
 * results can be shown through one interface.
 */
package com.dalvinia.datamodel.metrics;

import java.util.List;

/**
 * The samples of one metric set (the test summary, a testcase, page, transaction, engine or
 * server) over the course of a test.
 */
public interface IMetricSet
{
	/**
	 * Matches the set id of the MetricSetDefinition whose metric order indexes these samples.
	 */
	int getSetId();

	List<ISample> getSamples();

	/** The latest sample, or null when there is none. */
	ISample getLastSample();

	void addMetricSetListener(MetricSetListener listener);

	void removeMetricSetListener(MetricSetListener listener);
}
