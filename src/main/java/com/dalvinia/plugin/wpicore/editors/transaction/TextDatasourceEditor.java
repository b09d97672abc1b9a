/*
 * Edits a text constant in a multi-line field. Unlike the base class, setSource reads the
 * selection's text source rather than its source. It also records the selection's charset so that
 * createSource encodes the typed text with it; before any setSource call that charset is null.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.io.UnsupportedEncodingException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a text constant. Starts from the selection's text source and keeps its charset.
 */
public class TextDatasourceEditor extends TextFieldDatasourceEditor {

	public TextDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent, "TextDatasourceEditor.prompt", SWT.MULTI);
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext selection_context) {
		_charset = selection_context == null ? null : selection_context.getTextCharsetName();
		ConstantDataSource source = selection_context == null ? null : selection_context.getTextSource();
		String text = textOf(source);
		// the text the user is typing comes back here; setting it again would move the caret
		if (!_text.getText().equals(text == null ? "" : text))
			_text.setText(text == null ? "" : text);
	}

	@Override
	protected String textOf(DataSource source) {
		// Null and any other kind of constant give null, and so an empty field.
		if (!(source instanceof FixedValueSource)) {
			return null;
		}
		FixedValueSource fixed = (FixedValueSource) source;
		String charset = fixed.getCharsetName();
		try {
			// A null charset name decodes with the platform default, and an unsupported name also
			// falls back to it rather than failing.
			return charset == null ? new String(fixed.getBytes()) : new String(fixed.getBytes(), charset);
		} catch (UnsupportedEncodingException e) {
			return new String(fixed.getBytes());
		}
	}

	@Override
	protected DataSource createSource(String text) {
		return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), text, _charset);
	}

	private String _charset;
}
