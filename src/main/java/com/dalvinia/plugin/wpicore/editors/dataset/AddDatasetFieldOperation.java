/*
 * An undoable operation that appends a named field to the dataset of a DatasetEditorPane and then
 * refreshes the pane's table; redo simply repeats execute.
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
 * Adds an empty field (column) at the end of the dataset.
 */
class AddDatasetFieldOperation extends AbstractOperation
{
	AddDatasetFieldOperation(DatasetEditorPane editor, String name)
	{
		super(TextFactory.getText("DatasetEditor.addfield"));
		_editor = editor;
		_name = name;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		_editor.cancelActiveCellEditor();
		_editor._dataset.addField(_name);
		_editor._table.refreshDataset();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		_editor.cancelActiveCellEditor();
		// Removes the last field, taken to be the one execute appended; with 3 fields after the
		// add, index 2 goes. The stored name plays no part in undo.
		_editor._dataset.removeField(_editor._dataset.getNumberFields() - 1);
		_editor._table.refreshDataset();
		return Status.OK_STATUS;
	}

	private final DatasetEditorPane _editor;
	private final String _name;
}
