package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Abstract base class for datasource edit classes.  Each concrete derived
 * class manages its own kind of datasource widget.
 */
@SuppressWarnings("restriction")
public abstract class DatasourceEditor {

	/**
	 * Abstract Composite that will contain the widget.
	 * @param parent
	 */
	public DatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		// The parent is not stored here. Derived constructors create their controls under it.
		_init_context = context;
	}

	/**
	 * Return the root control for the datasource widget.
	 */
	public abstract Control getControl();

	/**
	 * Initialize the editor to use the given datasource.
	 */
	public abstract void setSource(DatasourceEditorSelectionContext selection_context);

	/**
	 * Returns the current source ...
	 */
	public abstract DataSource getSource();

	/**
	 * Fires the datasource changed event with the current source.
	 */
	protected void fireChangeEvent() {
		// Listeners receive whatever getSource() returns at this moment, which may be null.
		_datasource_edit_listeners.datasourceChanged(getSource());
	}

	/**
	 * Returns null if source is valid, and an error message otherwise.
	 */
	protected String isValid() {
		// At this level a null source is the only invalid state.
		return (getSource() == null) ? TextFactory.getText("Invalid") : null;
	}

	/**
	 * Edits the given target datasource.
	 * @return Returns the new datasource, or null if edit was cancelled
	 * or there was no change to the datasource.
	 */
	protected DataSource showEditor(DataSource target) {
		DatasourceTreeViewer viewer = _init_context._tree_viewer;
		// When the target is already in the shared tree, selecting it there replaces the dialog.
		// Null tells the caller there is no new source to apply.
		if (viewer != null && viewer.showSource(target)) {
			return null;		// We just sync'd the tree and 'editor'
		}

		DatasourceEditDialog dialog = new DatasourceEditDialog(getControl().getShell(), _init_context, target);
		dialog.setBlockOnOpen(true);
		// Any result other than OK counts as cancel.
		if (dialog.open() != Dialog.OK) {
			return null;
		}

		DataSource<?> edited = dialog.getDataSource();
		// Identity check: the dialog handing back the same instance counts as no change.
		if (edited != null && edited != target) {
			return edited;
		} else {
			return null;
		}
	}
	/**
	 * Adds the given datasource edit listener.
	 */
	public void addDatasourceEditListener(DatasourceEditListener listener) {
		_datasource_edit_listeners.addListener(listener);
	}

	/**
	 * Removes the given datasource edit listener.
	 */
	public void removeDatasourceEditListener(DatasourceEditListener listener) {
		_datasource_edit_listeners.removeListener(listener);
	}

	/**
	 * Datasource widget listeners ...
	 */
	protected final DatasourceEditListenerDispatcher _datasource_edit_listeners = new DatasourceEditListenerDispatcher();

	/**
	 * Listener that notify data source listeners (registered on this editor) after a change
	 * event originating from the widget.  Intended for use by DatasourceEditor derived classes.
	 */
	protected class DataSourceChangedByWidgetListener implements Listener {

		public DataSourceChangedByWidgetListener() {
		}

		@Override
		public void handleEvent(Event event) {
			// The event contents are ignored. Any widget event fires with the editor's current
			// source.
			fireChangeEvent();
		}
	}

	/**
	 * Contextual information from the init
	 */
	protected final DatasourceEditorInitializationContext	_init_context;
}
