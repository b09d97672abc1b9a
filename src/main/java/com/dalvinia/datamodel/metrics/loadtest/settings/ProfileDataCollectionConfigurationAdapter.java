/*
 * Maps each setting straight onto the wrapped LoadProfile, so every setter changes the profile at
 * once and every getter reads the profile's current state.
 */
package com.dalvinia.datamodel.metrics.loadtest.settings;

import com.dalvinia.util.Duration;
import com.webperfcenter.trainer.model.LoadProfile;

/** The data-collection settings of a load profile: its sample period and metric collection configuration. */
public class ProfileDataCollectionConfigurationAdapter implements DataCollectionConfiguration
{
	public ProfileDataCollectionConfigurationAdapter(LoadProfile profile)
	{
		_profile = profile;
	}

	public Duration getSampleCollectionPeriod()
	{
		return _profile.getSamplePeriod();
	}

	public void setSampleCollectionPeriod(Duration period)
	{
		_profile.setSamplePeriod(period);
	}

	public boolean isAllTransactionMetricsEnabled()
	{
		// The collection config is fetched from the profile on every call, so later calls see a
		// config that was replaced on the profile.
		return _profile.getMetricCollectionConfig().isAllTransactionMetricsEnabled();
	}

	public void setAllTransactionMetricsEnabled(boolean enabled)
	{
		_profile.getMetricCollectionConfig().setAllTransactionMetricsEnabled(enabled);
	}

	public boolean isDetailedPageDurationsEnabled()
	{
		return _profile.getMetricCollectionConfig().isDetailedPageDurationsEnabled();
	}

	public void setDetailedPageDurationsEnabled(boolean enabled)
	{
		_profile.getMetricCollectionConfig().setDetailedPageDurationsEnabled(enabled);
	}

	private final LoadProfile _profile;
}
