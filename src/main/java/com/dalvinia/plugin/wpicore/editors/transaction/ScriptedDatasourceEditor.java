/*
 * Edits the script text of a ScriptedSource in a multi-line wrapped field. createSource always
 * labels the script as "javascript", so the language of an edited source is not kept. textOf
 * returns null for other source types, which the base class shows as an empty field.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.ScriptedSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a {@link ScriptedSource}.
 */
public class ScriptedDatasourceEditor extends TextFieldDatasourceEditor {

	public ScriptedDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent, "ScriptedDatasourceEditor.prompt", SWT.MULTI);
	}

	@Override
	protected String textOf(DataSource source) {
		return source instanceof ScriptedSource ? ((ScriptedSource) source).getScript() : null;
	}

	@Override
	protected DataSource createSource(String text) {
		return new ScriptedSource(DataSourceInitializer.createUserInitiatedContext(), "javascript", text);
	}
}
