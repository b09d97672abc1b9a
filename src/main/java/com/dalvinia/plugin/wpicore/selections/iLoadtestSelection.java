/*
 * Interface for repository selections that name a load profile, its result in the current or the
 * old format, and a source string; either result may be null.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.ProfileTest;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * A selection of a load profile or of a load test result.
 */
public interface iLoadtestSelection extends IRepositoryElementSelection
{
	public LoadProfile getLoadProfile();

	/**
	 * @return results in the old format, or null.
	 */
	public ProfileTest getOldResults();

	/**
	 * @return the load test result, or null when only a profile is selected.
	 */
	public LoadtestResult getResult();

	public String getSource();
}
