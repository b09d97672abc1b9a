package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * Told when the datasource of a datasource editor changes.
 */
public interface DatasourceEditListener {

	/**
	 * @param new_source the editor's current source, may be null
	 */
	public void datasourceChanged(DataSource new_source);
}
