/*
 * Ties the single-line field of TextFieldDatasourceEditor to an element locator string: textOf
 * reads getLocator from an ElementLocatorDataSource, and createSource builds a fresh
 * user-initiated one from the typed text. Sources of other types show an empty field, since textOf
 * returns null for them.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.browser.ElementLocatorDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a {@link ElementLocatorDataSource}.
 */
public class ElementLocatorDatasourceEditor extends TextFieldDatasourceEditor {

	public ElementLocatorDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent, "ElementLocatorDatasourceEditor.prompt", SWT.SINGLE);
	}

	@Override
	protected String textOf(DataSource source) {
		return source instanceof ElementLocatorDataSource ? ((ElementLocatorDataSource) source).getLocator() : null;
	}

	@Override
	protected DataSource createSource(String text) {
		return new ElementLocatorDataSource(DataSourceInitializer.createUserInitiatedContext(), text);
	}
}
