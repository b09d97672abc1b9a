/*
 * An undoable edit of one dataset cell. execute first records the cell's current bytes, then
 * writes the new string into the dataset and shows it in the table row. redo repeats that write.
 * undo writes the recorded bytes back and shows the cell's string value as the dataset then
 * reports it. Undo is offered only after execute has recorded a non-null old value.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.TableItem;

class ChangeDatasetValueOperation extends AbstractOperation
{
	/**
	 * The column index comes before the row here, and the table item is the row that gets
	 * repainted.
	 */
	public ChangeDatasetValueOperation(DatasetEditorPane editor, int col, int row, String value, TableItem item)
	{
		super(TextFactory.getText("DatasetEditor.changevalue"));
		_editor = editor;
		_field = col;
		_row = row;
		_new_value = value;
		_tableitem = item;
	}

	@Override
	public boolean canUndo()
	{
		return _old_value != null;
	}

	@Override
	public IStatus execute(IProgressMonitor prog, IAdaptable adapt)
			throws ExecutionException
	{
		_old_value = _editor._dataset.getByteValue(_field, _row);
		changeValue();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor prog, IAdaptable adapt)
			throws ExecutionException
	{
		changeValue();
		return Status.OK_STATUS;
	}

	private void changeValue()
	{
		// setValue takes the row first and then the field, while getByteValue and getValue take
		// the field first.
		_editor._dataset.setValue(_row, _field, _new_value);
		updateTableValue(_new_value);
	}

	private void updateTableValue(String value)
	{
		_editor._table.refreshValue(_field, _row, _tableitem, value);
	}

	@Override
	public IStatus undo(IProgressMonitor prog, IAdaptable adapt)
			throws ExecutionException
	{
		_editor._dataset.setValue(_row, _field, _old_value);
		// The table is refreshed from the dataset's string form of the restored cell, not from the
		// raw bytes in _old_value.
		updateTableValue(_editor._dataset.getValue(_field, _row));
		return Status.OK_STATUS;
	}

	private byte[] _old_value;
	private final String _new_value;
	private final DatasetEditorPane _editor;
	private final int _field;
	private final int _row;
	private final TableItem _tableitem;

}
