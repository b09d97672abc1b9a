/*
 * Sends datasource change notifications to every registered listener, one after another, in the
 * order they were added. Listeners are kept in an array that ArrayUtils replaces on each add or
 * remove.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * Keeps a list of datasource edit listeners and dispatches calls to them.
 */
class DatasourceEditListenerDispatcher implements DatasourceEditListener {

	@Override
	public void datasourceChanged(DataSource new_source) {
		// The enhanced for loop reads the _listeners field once, at the start of the loop.
		for (DatasourceEditListener listener : _listeners) {
			try {
				listener.datasourceChanged(new_source);
			} catch (RuntimeException re) {
				Debug.log.out("DatasourceEditListenerDispatcher.datasourceChanged() - error dispatching to listener", re);
			}
		}
	}

	public void addListener(DatasourceEditListener listener) {
		// Null is rejected when a listener is registered, so dispatch never calls a null listener.
		if (listener == null) {
			throw new NullPointerException("listener");
		}

		_listeners = ArrayUtils.addTo(_listeners, listener);
	}

	public void removeListener(DatasourceEditListener listener) {
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}

	/**
	 * Starts as the shared empty array, so a dispatch with no listeners does nothing.
	 */
	private DatasourceEditListener[] _listeners = NO_LISTENERS;
	private static final DatasourceEditListener[] NO_LISTENERS = new DatasourceEditListener[0];
}
