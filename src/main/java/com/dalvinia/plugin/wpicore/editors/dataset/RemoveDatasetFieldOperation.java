/*
 * Removes one field, chosen by index, from the editor's dataset as an undoable operation. It can
 * also remove the data sources in test cases that read that field. execute asks about those data
 * sources first, then snapshots the whole dataset, then deletes the field and its table column.
 * undo restores the snapshot and reverts the data source removal, and redo repeats both steps in
 * the same order.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.management.DataSourceSelector;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Remove a single field from the dataset.
 */
class RemoveDatasetFieldOperation extends AbstractOperation {

	public RemoveDatasetFieldOperation(DatasetEditorPane editor, int field) {
		super(TextFactory.getText("DatasetEditor.removefield")); //$NON-NLS-1$
		_editor = editor;
		_field = field;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Runs before the field is removed, because the data source selector looks up the field
		// name at index _field, and that index only names the target field while it is still
		// present.
		checkRemoveDatasources();
		DataSet ds = _editor._dataset;
		// Takes a snapshot of the name, field names and values before the removal, and undo
		// restores the dataset from it with importData.
		_old_values = new DataSet(ds.getName(), ds.getFieldNames(), ds.peekValues());
		removeAndRefresh();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// This is null when the dataset was not in use or the user declined, so in that case only
		// the field removal is repeated.
		if (_datasource_remover != null) {
			_datasource_remover.execute();
		}
		removeAndRefresh();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if (_datasource_remover != null) {
			_datasource_remover.undo();
		}
		_editor._dataset.importData(_old_values);
		_editor._table.refreshDataset();
		RefreshManager.getInstance().refreshSoon();
		return Status.OK_STATUS;
	}

	private void removeAndRefresh() {
		// Cancels any active cell edit before the column it may belong to is removed.
		_editor.cancelActiveCellEditor();
		_editor._dataset.removeField(_field);
		_editor._table.removeColumn(_field);

		RefreshManager.getInstance().refreshSoon();
	}

	/**
	 * Checks for and removes the data sources that use the dataset field to
	 * remove. The user will be prompted before proceeding.
	 */
	private void checkRemoveDatasources() {
		// Defaults to NO so that a dataset not used by any test case skips both the prompt and the
		// data source removal. The usage check covers the whole dataset, not only this field.
		int result = SWT.NO;
		if (DataSetUsageLocator.isInUse(_editor._dataset, _editor._repo.getTestcaseList(), _editor._repo.getBrowserTestcaseList())) {
			MessageBox message_box = new MessageBox(_editor.getControl().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			message_box.setText(TextFactory.getText("DatasetEditor.should_delete_references")); //$NON-NLS-1$
			message_box.setMessage(TextFactory.getText("DatasetEditor.should_delete_references.warning")); //$NON-NLS-1$
			result = message_box.open();
		}

		if (result != SWT.YES) {
			return;
		}

		_datasource_remover = new RemoveDataSourceCommand(_editor._repo.getTestcaseList(), new DataSourceSelector<DataSource>() {
			@Override
			public boolean select(DataSource ds) {
				// Only dataset-backed parameter sources can refer to a dataset field, so sources
				// of any other type are never selected.
				if (!(ds instanceof DatasetParameterSource)) {
					return false;
				}
				DatasetParameterSource dssource = (DatasetParameterSource) ds;

				// Match sources that use this dataset and the field being removed
				return dssource.getParamID().usesDataSet(_editor._dataset) && dssource.getParamID().getField().equals(_editor._dataset.getField(_field));
			}
		});
		_datasource_remover.execute();
	}

	// =====================[ Fields ]=====================

	private final DatasetEditorPane _editor;
	private final int _field;

	private DataSet _old_values;

	private RemoveDataSourceCommand _datasource_remover;
}
