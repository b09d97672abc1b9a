/*
 * Shows the path of a FileUploadDataSource in a single-line field and turns the typed text back
 * into a new user-initiated FileUploadDataSource on every getSource call. Any other source yields
 * null from textOf, which the base class shows as an empty field.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.FileUploadDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a {@link FileUploadDataSource}.
 */
public class FileUploadDatasourceEditor extends TextFieldDatasourceEditor {

	public FileUploadDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent, "FileUploadDatasourceEditor.prompt", SWT.SINGLE);
	}

	@Override
	protected String textOf(DataSource source) {
		return source instanceof FileUploadDataSource ? ((FileUploadDataSource) source).getPath() : null;
	}

	@Override
	protected DataSource createSource(String text) {
		return new FileUploadDataSource(DataSourceInitializer.createUserInitiatedContext(), text);
	}
}
