/*
 * Ties the single-line text field of TextFieldDatasourceEditor to a cookie name: textOf reads the
 * name from a CookieValueSource, and createSource wraps the typed text in a new user-initiated
 * CookieValueSource. Any other source shows an empty field, because textOf returns null for it.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource.CookieValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a {@link CookieValueSource}.
 */
public class CookieDatasourceEditor extends TextFieldDatasourceEditor {

	public CookieDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent, "CookieDatasourceEditor.prompt", SWT.SINGLE);
	}

	@Override
	protected String textOf(DataSource source) {
		return source instanceof CookieValueSource ? ((CookieValueSource) source).getCookieName() : null;
	}

	@Override
	protected DataSource createSource(String text) {
		return new CookieValueSource(DataSourceInitializer.createUserInitiatedContext(), text);
	}
}
