/*
 * Displays a message naming the simple class of the selected source, and hands that same source
 * back from getSource, so passing through this editor leaves the source as it was. It has no input
 * widgets; the label is created directly in the parent.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Shown for a source no offered editor can edit: it names the source and keeps it unchanged.
 */
public class UnknownDatasourceEditor extends DatasourceEditor {

	public UnknownDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent);
		_label = new Label(parent, SWT.WRAP);
	}

	@Override
	public Control getControl() {
		return _label;
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext selection_context) {
		_source = selection_context == null ? null : selection_context.getSource();
		// A null selection or source gives an empty name in the message.
		_label.setText(TextFactory.getText("UnknownDatasourceEditor.message",
				new Object[] { _source == null ? "" : _source.getClass().getSimpleName() }));
	}

	@Override
	public DataSource getSource() {
		return _source;
	}

	private DataSource _source;
	private final Label _label;
}
