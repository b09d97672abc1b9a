/*
 * Lets an editor read and change the sample period and the two detail switches without knowing
 * where they are stored.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.dalvinia.util.Duration;

/** The data-collection settings a user edits: sample period and which detailed metrics are kept. */
public interface DataCollectionConfiguration
{
	Duration getSampleCollectionPeriod();

	void setSampleCollectionPeriod(Duration period);

	boolean isAllTransactionMetricsEnabled();

	void setAllTransactionMetricsEnabled(boolean enabled);

	boolean isDetailedPageDurationsEnabled();

	void setDetailedPageDurationsEnabled(boolean enabled);
}
