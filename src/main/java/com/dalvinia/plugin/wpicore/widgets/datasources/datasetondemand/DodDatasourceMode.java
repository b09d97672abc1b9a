package com.dalvinia.plugin.wpicore.widgets.datasources.datasetondemand;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * One way a field may take its value from a dataset-on-demand dataset.
 */
public interface DodDatasourceMode
{
	/** The text of the mode's radio button. */
	String getLabel();

	/** True when the source is the one this mode makes. */
	boolean matchesSource(DataSource<?> source);

	/** The source a field gets in this mode. */
	DataSource getSource();

	/** Finishes the repository set-up once a field uses this mode. */
	void completeConfiguration();
}
