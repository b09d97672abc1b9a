/*
 * Holds three switches that say which metrics a load test collects. A new instance collects
 * transaction metrics and detailed page durations. The bandwidth-test factory returns an instance
 * with only bandwidth metrics and both of the other switches turned off.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.io.Serializable;

/**
 * Which metrics a load test collects: per-transaction (URL) metrics, detailed page durations
 * (for percentiles), or only bandwidth metrics (a bandwidth test).
 */
public class MetricCollectionConfiguration implements Serializable
{
	/** The configuration of a bandwidth test: bandwidth metrics only. */
	public static MetricCollectionConfiguration createBandwidthTestCollectionConfiguration()
	{
		// Only this factory sets the bandwidth-only flag; the public setters cannot turn it on or
		// off.
		MetricCollectionConfiguration config = new MetricCollectionConfiguration();
		config._bandwidth_only = true;
		config._all_transactions = false;
		config._detailed_durations = false;
		return config;
	}

	public boolean isBandwidthMetricsOnly()
	{
		return _bandwidth_only;
	}

	public boolean isAllTransactionMetricsEnabled()
	{
		return _all_transactions;
	}

	public void setAllTransactionMetricsEnabled(boolean enabled)
	{
		_all_transactions = enabled;
	}

	public boolean isDetailedPageDurationsEnabled()
	{
		return _detailed_durations;
	}

	public void setDetailedPageDurationsEnabled(boolean enabled)
	{
		_detailed_durations = enabled;
	}

	private static final long serialVersionUID = 1L;

	private boolean _bandwidth_only;
	/**
	 * Both default to on, so a configuration made without the factory collects everything.
	 */
	private boolean _all_transactions = true;
	private boolean _detailed_durations = true;
}
