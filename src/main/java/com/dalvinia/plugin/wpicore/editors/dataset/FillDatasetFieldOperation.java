/*
 * An undoable fill of one dataset field with a list of values. execute takes the dataset's
 * values-before-fill snapshot once and then runs redo, which writes the values into the field.
 * Undo puts the whole snapshot back, not just that field.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Fills one field from the top with the given values; rows are added when there are more values
 * than rows. The fill dialog has already filled the field when this runs, so undo goes back to
 * the values the dataset had before that fill.
 */
class FillDatasetFieldOperation extends AbstractOperation
{
	FillDatasetFieldOperation(DatasetEditorPane editor, int field, List<String> values)
	{
		super(TextFactory.getText("DatasetEditor.fill"));
		_editor = editor;
		_field = field;
		_values = values;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		// The snapshot is taken only here, so redo does not replace it and every undo returns to
		// the same state.
		_old_values = _editor._dataset.getValuesBeforeFill();
		return redo(monitor, info);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		_editor.cancelActiveCellEditor();
		// Each redo writes the same list object, which the constructor keeps by reference.
		_editor._dataset.setValues(_field, _values);
		_editor._table.refreshValues();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		_editor.cancelActiveCellEditor();
		_editor._dataset.setValues(_old_values);
		_editor._table.refreshValues();
		return Status.OK_STATUS;
	}

	private final DatasetEditorPane _editor;
	private final int _field;
	private final List<String> _values;
	private byte[][][] _old_values;
}
