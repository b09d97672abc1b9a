/*
 * Wraps a SelectableDatasourceEditor so it can serve as a generic Editor of datasources in a form.
 * It listens to that editor and turns every datasource change into an SWT.Modify event on the
 * control, where addEditListener registers the form's listeners.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A datasource editor placed directly in a form: a type chooser and the editor of the chosen
 * type. Each user edit is reported as an SWT.Modify event to the edit listeners.
 */
public class InlineDatasourceEditor<T> implements Editor<DataSource<T>>, DatasourceEditListener {

	public InlineDatasourceEditor(Composite parent, DatasourceEditorInitializationContext context) {
		_editor = new SelectableDatasourceEditor(context, parent);
		_editor.addDatasourceEditListener(this);
	}

	@Override
	public Control getControl() {
		return _editor.getControl();
	}

	/**
	 * Shows the given source, without reporting it as an edit.
	 */
	public void setDataSource(DataSource<T> source) {
		_editor.removeDatasourceEditListener(this);
		try {
			_editor.setSource(new DatasourceSelectionContext(source));
		} finally {
			// Re-adding in finally means a failing setSource cannot leave later user edits
			// unreported.
			_editor.addDatasourceEditListener(this);
		}
	}

	/**
	 * The raw source is handed out as DataSource<T> without any run-time check of its value type.
	 */
	@SuppressWarnings("unchecked")
	public DataSource<T> getDataSource() {
		return _editor.getSource();
	}

	@Override
	public void setValue(DataSource<T> value) {
		setDataSource(value);
	}

	@Override
	public void hint(Map<String, Object> hints) {
		_editor.hint(hints);
	}

	/**
	 * The listener receives an SWT.Modify event after each user edit.
	 */
	public void addEditListener(Listener listener) {
		getControl().addListener(SWT.Modify, listener);
	}

	@Override
	public void datasourceChanged(DataSource new_source) {
		Control control = getControl();
		// notifyListeners on a disposed widget throws an SWTException, so changes reported after
		// disposal are dropped.
		if (!control.isDisposed()) {
			Event event = new Event();
			event.widget = control;
			control.notifyListeners(SWT.Modify, event);
		}
	}

	private final SelectableDatasourceEditor _editor;
}
