/*
 * Edits a reference to one field of a dataset through two labelled single-line fields in a
 * two-column grid. setSource fills both fields from a DatasetParameterSource's ParamID, or clears
 * them for any other source. getSource builds a new source from the trimmed text on each call.
 * Every change in either field goes to a DataSourceChangedByWidgetListener.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.param.ParamID;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a dataset field reference: the dataset name and the field name.
 */
public class DatasetDatasourceEditor extends DatasourceEditor {

	public DatasetDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent);
		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(2, false));
		// _body must be assigned before these calls, since createField adds its label and text to
		// it; the call order also puts the Dataset row above the Field row.
		_dataset = createField("Dataset");
		_field = createField("Field");
	}

	private Text createField(String key) {
		new Label(_body, SWT.NONE).setText(TextFactory.getText(key));
		Text text = new Text(_body, SWT.BORDER | SWT.SINGLE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// In a read-only session the names are still shown, but typing is rejected.
		text.setEditable(!_init_context._read_only);
		text.addListener(SWT.Modify, new DataSourceChangedByWidgetListener());
		return text;
	}

	@Override
	public Control getControl() {
		return _body;
	}

	@Override
	public void setSource(DatasourceEditorSelectionContext selection_context) {
		DataSource source = selection_context == null ? null : selection_context.getSource();
		ParamID param = source instanceof DatasetParameterSource ? ((DatasetParameterSource) source).getParamID() : null;
		_dataset.setText(param == null || param.getDataset() == null ? "" : param.getDataset());
		_field.setText(param == null || param.getField() == null ? "" : param.getField());
	}

	/**
	 * Null until both names are given.
	 */
	@Override
	public DataSource getSource() {
		String dataset = _dataset.getText().trim();
		String field = _field.getText().trim();
		// Both names are required: "  users " with a blank field name returns null, while "  users
		// " and "id" give ParamID("users", "id").
		if (dataset.length() == 0 || field.length() == 0) {
			return null;
		}
		return new DatasetParameterSource(DataSourceInitializer.createUserInitiatedContext(), new ParamID(dataset, field));
	}

	private final Composite _body;
	private final Text _dataset;
	private final Text _field;
}
