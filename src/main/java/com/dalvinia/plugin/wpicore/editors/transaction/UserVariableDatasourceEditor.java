/*
 * Maps between a user-variable data source and the single line of text that edits it. textOf reads
 * the variable name out of a source, and createSource builds a new source from typed text.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a {@link UserStateSource}.
 */
public class UserVariableDatasourceEditor extends TextFieldDatasourceEditor {

	public UserVariableDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent, "UserVariableDatasourceEditor.prompt", SWT.SINGLE);
	}

	@Override
	protected String textOf(DataSource source) {
		// Any other kind of source gives null rather than a name.
		return source instanceof UserStateSource ? ((UserStateSource) source).getName() : null;
	}

	@Override
	protected DataSource createSource(String text) {
		// Each call builds a fresh source in a user-initiated context, and the typed text becomes
		// the variable name as is.
		return new UserStateSource(DataSourceInitializer.createUserInitiatedContext(), text);
	}
}
