package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.Collection;

/**
 * Told when the selection of a {@link DatasourceTreeViewer} changes.
 */
public interface DatasourceTreeViewerListener {

	/**
	 * @param sources the selected sources, empty when nothing is selected
	 */
	public void selectionChanged(Collection<DataSource> sources);
}
