/*
 * Editor for a bearer token value source that hands all editing to a nested
 * SelectableDatasourceEditor for the token source. setSource takes the first reference of a
 * BearerTokenValueDataSource as the token. getSource wraps whatever token is chosen in a new
 * BearerTokenValueDataSource. Edits in the nested editor reach this editor's listeners through
 * datasourceChanged.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Edits a bearer token value: the source of the token, chosen among the contextless sources.
 */
public class BearerTokenValueDataSourceEditor extends DatasourceEditor implements DatasourceEditListener {

	public BearerTokenValueDataSourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent);
		// The nested editor is built with the same repository, testcase and read-only flag, but
		// with null as the third context argument.
		_token_editor = new SelectableDatasourceEditor(new DatasourceEditorInitializationContext(context._repository,
				context._testcase, null, context._read_only), parent);
		_token_editor.addDatasourceEditListener(this);
	}

	@Override
	public Control getControl() {
		return _token_editor.getControl();
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext selection_context) {
		DataSource source = selection_context == null ? null : selection_context.getSource();
		DataSource token = null;
		if (source instanceof BearerTokenValueDataSource) {
			List<DataSource<Object>> references = ((BearerTokenValueDataSource) source).getReferences();
			// A token source without references, a source of another type, or no source at all
			// clears the nested editor.
			token = references.isEmpty() ? null : references.get(0);
		}
		// The listener is removed while the token is loaded, so that loading is never reported as
		// an edit; finally re-adds it even if setSource throws.
		_token_editor.removeDatasourceEditListener(this);
		try {
			_token_editor.setSource(new DatasourceSelectionContext(token));
		} finally {
			_token_editor.addDatasourceEditListener(this);
		}
	}

	/**
	 * Null while no token source is set.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public DataSource getSource() {
		DataSource token = _token_editor.getSource();
		// A new wrapper is built on every call, each with a fresh user-initiated initialization
		// context.
		return token == null ? null
				: new BearerTokenValueDataSource(DataSourceInitializer.createUserInitiatedContext(), token);
	}

	@Override
	public void datasourceChanged(DataSource new_source) {
		fireChangeEvent();
	}

	private final SelectableDatasourceEditor _token_editor;
}
