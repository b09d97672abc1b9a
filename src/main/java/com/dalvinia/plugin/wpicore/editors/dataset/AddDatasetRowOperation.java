/*
 * An undoable insert of one empty row into the pane's dataset. execute fixes the insert index once
 * from the table's selection and then runs redo. Because the index is kept, redo after an undo
 * inserts at the same place.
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
 * Inserts one empty row after the selected row (at the end with no selection) and selects it.
 */
class AddDatasetRowOperation extends AbstractOperation
{
	AddDatasetRowOperation(DatasetEditorPane editor)
	{
		super(TextFactory.getText("DatasetEditor.addrow"));
		_editor = editor;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		int selection = _editor._table.getControl().getSelectionIndex();
		// With rows 0 to 4 and row 2 selected the new row is 3; with no selection (index -1) and 5
		// rows it is 5, the end.
		_row = selection < 0 ? _editor._dataset.getNumberRows() : selection + 1;
		return redo(monitor, info);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		_editor.cancelActiveCellEditor();
		_editor._dataset.addRows(_row, 1);
		_editor._table.refreshValues();
		_editor._table.getControl().setSelection(_row);
		_editor._table.getControl().showSelection();
		// Selecting in code raises no SWT selection event, so listeners are told explicitly. Undo
		// does the same after clearing the selection of the removed row.
		_editor._table.fireSelectionChanged();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		_editor.cancelActiveCellEditor();
		_editor._dataset.removeRows(new int[]{_row});
		_editor._table.getControl().deselectAll();
		_editor._table.refreshValues();
		_editor._table.fireSelectionChanged();
		return Status.OK_STATUS;
	}

	private final DatasetEditorPane _editor;
	private int _row;
}
