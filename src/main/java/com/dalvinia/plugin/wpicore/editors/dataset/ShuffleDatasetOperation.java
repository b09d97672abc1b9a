/*
 * Shuffles the rows of the editor's dataset as an undoable operation. execute keeps a copy of the
 * original values. undo saves the shuffled values before restoring the original ones, so redo can
 * put back that same order instead of shuffling again.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class ShuffleDatasetOperation extends AbstractOperation {

	public ShuffleDatasetOperation(DatasetEditorPane editor) {
		super(TextFactory.getText("Shuffle")); //$NON-NLS-1$
		_editor = editor;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		_editor.cancelActiveCellEditor();
		_old_values = _editor._dataset.getCopyOfValues();
		_editor._dataset.shuffleRows();
		_editor._table.refreshValues();
		return Status.OK_STATUS;
	}

	@Override
	public boolean canRedo() {
		// Redo is only offered after an undo, because _new_values is first filled there.
		return _new_values != null;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		changeAndRefresh(_new_values);
		return Status.OK_STATUS;
	}

	private void changeAndRefresh(byte[][][] values) {
		// Cancels any active cell edit before the table is refreshed with different values.
		_editor.cancelActiveCellEditor();
		_editor._dataset.setValues(values);
		_editor._table.refreshValues();
	}

	@Override
	public boolean canUndo() {
		return _old_values != null;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Must run before changeAndRefresh, which replaces these values with the original ones.
		_new_values = _editor._dataset.peekValues();
		changeAndRefresh(_old_values);
		return Status.OK_STATUS;
	}

	// =====================[ Fields ]=====================

	private final DatasetEditorPane _editor;
	private byte[][][] _old_values;
	private byte[][][] _new_values;
}
