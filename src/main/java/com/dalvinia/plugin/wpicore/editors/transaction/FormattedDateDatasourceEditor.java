/*
 * Edits the pattern of a FormattedDateDataSource in a single-line field: textOf reads getPattern,
 * and createSource builds a new user-initiated source from the current text, with no check of the
 * pattern here. A source of another type shows an empty field because textOf returns null.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.FormattedDateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a {@link FormattedDateDataSource}.
 */
public class FormattedDateDatasourceEditor extends TextFieldDatasourceEditor {

	public FormattedDateDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent, "FormattedDateDatasourceEditor.prompt", SWT.SINGLE);
	}

	@Override
	protected String textOf(DataSource source) {
		return source instanceof FormattedDateDataSource ? ((FormattedDateDataSource) source).getPattern() : null;
	}

	@Override
	protected DataSource createSource(String text) {
		return new FormattedDateDataSource(DataSourceInitializer.createUserInitiatedContext(), text);
	}
}
