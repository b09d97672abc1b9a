/*
 * Presents a fixed browser source as a wrapped label whose text is looked up under
 * "BrowserSources." plus the enum constant's name, so each constant needs its own text key. The
 * editor has no input: setSource ignores the selection and getSource always returns the constant
 * given at construction.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserSources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Shows one of the fixed browser sources; there is nothing to configure.
 */
public class BrowserSourcesEditor extends DatasourceEditor {

	public BrowserSourcesEditor(DatasourceEditorInitializationContext context, Composite parent, BrowserSources source) {
		super(context, parent);
		_source = source;
		_label = new Label(parent, SWT.WRAP);
		_label.setText(TextFactory.getText("BrowserSources." + source.name()));
	}

	@Override
	public Control getControl() {
		return _label;
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext selection_context) {
	}

	@Override
	public DataSource getSource() {
		return _source;
	}

	private final BrowserSources _source;
	private final Label _label;
}
