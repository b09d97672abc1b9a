/*
 * Renames one dataset field as an undoable operation. execute remembers the current name; undo and
 * redo call rename with the old or the new name. rename changes both the dataset and the matching
 * table column's header.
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
 * Renames one field of the dataset and its column header.
 */
class RenameDatasetFieldOperation extends AbstractOperation
{
	RenameDatasetFieldOperation(DatasetEditorPane editor, int field, String name)
	{
		super(TextFactory.getText("DatasetEditor.renamefield"));
		_editor = editor;
		_field = field;
		_new_name = name;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		// The name is read at execute, so undo goes back to the name the field had just before
		// this rename.
		_old_name = _editor._dataset.getField(_field);
		rename(_new_name);
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		rename(_new_name);
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		rename(_old_name);
		return Status.OK_STATUS;
	}

	private void rename(String name)
	{
		_editor._dataset.renameField(_field, name);
		// Column _field is taken to show field _field; the header is kept in step with the dataset
		// by hand here.
		_editor._table.getControl().getColumn(_field).setText(name);
	}

	private final DatasetEditorPane _editor;
	private final int _field;
	private final String _new_name;
	private String _old_name;
}
