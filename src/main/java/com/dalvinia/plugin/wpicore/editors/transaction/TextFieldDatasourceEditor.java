/*
 * Base of editors whose source is fully described by one string. setSource copies the subclass's
 * textOf result into the field, and getSource passes the field's current text to createSource, so
 * a subclass defines only these two conversions. Modify events from the field go to a
 * DataSourceChangedByWidgetListener.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Base of the editors of datasources defined by one string (a name, a path, a pattern...): a
 * prompt and a text field. Each change of the text is reported as a new source.
 */
abstract class TextFieldDatasourceEditor extends DatasourceEditor {

	/**
	 * @param prompt_key text key of the prompt shown above the field
	 * @param style SWT.SINGLE or SWT.MULTI
	 */
	TextFieldDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent, String prompt_key, int style) {
		super(context, parent);
		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(1, false));
		Label prompt = new Label(_body, SWT.NONE);
		prompt.setText(TextFactory.getText(prompt_key));
		// SWT.MULTI also adds a vertical scroll bar and wrapping, giving
		// BORDER|MULTI|V_SCROLL|WRAP; SWT.SINGLE gets BORDER|SINGLE only.
		_text = new Text(_body, SWT.BORDER | style | (style == SWT.MULTI ? SWT.V_SCROLL | SWT.WRAP : 0));
		// A multi-line field fills and takes the spare height; a single-line one is centered
		// vertically and keeps its own height.
		_text.setLayoutData(new GridData(SWT.FILL, style == SWT.MULTI ? SWT.FILL : SWT.CENTER, true, style == SWT.MULTI));
		_text.setEditable(!context._read_only);
		_text.addListener(SWT.Modify, new DataSourceChangedByWidgetListener());
	}

	/**
	 * Returns the string of the given source, or null when it is not one this editor edits.
	 */
	protected abstract String textOf(DataSource source);

	/**
	 * Creates the source for the given text.
	 */
	protected abstract DataSource createSource(String text);

	@Override
	public Control getControl() {
		return _body;
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext selection_context) {
		// A null context, a null source or a source type that textOf rejects all clear the field.
		String text = selection_context == null || selection_context.getSource() == null ? null
				: textOf(selection_context.getSource());
		// the text the user is typing comes back here; setting it again would move the caret
		if (!_text.getText().equals(text == null ? "" : text))
			_text.setText(text == null ? "" : text);
	}

	@Override
	public DataSource getSource() {
		// The text is passed unchanged, even when empty, so whether an empty string makes a valid
		// source is up to createSource.
		return createSource(_text.getText());
	}

	protected final Composite _body;
	protected final Text _text;
}
