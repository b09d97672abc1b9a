/*
 * Maps a FilePathDataSource to its path in a single-line field: textOf reads getPath, and each
 * getSource call passes the current text, even when empty, to a new user-initiated
 * FilePathDataSource. Other source types display an empty field because textOf returns null.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.FilePathDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a {@link FilePathDataSource}.
 */
public class FilePathDatasourceEditor extends TextFieldDatasourceEditor {

	public FilePathDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent, "FilePathDatasourceEditor.prompt", SWT.SINGLE);
	}

	@Override
	protected String textOf(DataSource source) {
		return source instanceof FilePathDataSource ? ((FilePathDataSource) source).getPath() : null;
	}

	@Override
	protected DataSource createSource(String text) {
		return new FilePathDataSource(DataSourceInitializer.createUserInitiatedContext(), text);
	}
}
