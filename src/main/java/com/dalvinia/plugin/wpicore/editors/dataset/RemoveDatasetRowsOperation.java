/*
 * Removes table rows as an undoable operation. execute records the selected row indices and a copy
 * of all values, then hands off to redo, which removes those indices. undo puts back the whole
 * saved copy rather than reinserting single rows. Both redo and undo end in refresh, which clears
 * the selection, reloads the values and notifies selection listeners.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Removes the rows selected in the table when the operation first runs; undo puts them back.
 */
class RemoveDatasetRowsOperation extends AbstractOperation
{
	RemoveDatasetRowsOperation(DatasetEditorPane editor)
	{
		super(TextFactory.getText("DatasetEditor.removerows"));
		_editor = editor;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		// The indices are captured once, so redo removes the same rows whatever is selected later.
		_rows = _editor._table.getControl().getSelectionIndices();
		_old_values = _editor._dataset.getCopyOfValues();
		return redo(monitor, info);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		_editor.cancelActiveCellEditor();
		_editor._dataset.removeRows(_rows);
		refresh();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		_editor.cancelActiveCellEditor();
		_editor._dataset.setValues(_old_values);
		refresh();
		return Status.OK_STATUS;
	}

	private void refresh()
	{
		_editor._table.getControl().deselectAll();
		_editor._table.refreshValues();
		// This fires after deselectAll, so listeners learn that the selection is now empty.
		_editor._table.fireSelectionChanged();
	}

	private final DatasetEditorPane _editor;
	private int[] _rows;
	private byte[][][] _old_values;
}
