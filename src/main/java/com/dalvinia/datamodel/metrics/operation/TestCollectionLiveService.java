/*
 * Adds nothing to LiveMetricService; it only gives such a test's service its own type.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/** The live service of a load test that collects server metrics along with its own. */
public class TestCollectionLiveService extends LiveMetricService
{
	public TestCollectionLiveService(LoadtestResult test)
	{
		super(test);
	}
}
