/*
 * An undoable change of either the Reusable or the Sharable flag of a dataset, chosen by the
 * reusable argument. The target value is read from the check box when the operation is built, so
 * it must be constructed after the box has toggled. Undo applies the opposite value.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Button;

/**
 * Applies the state of the Reusable or the Sharable check box to the dataset. A given enablesync
 * button is enabled exactly when the flag is on (Sharable follows Reusable).
 */
class ChangeLifespanToggleOperation extends AbstractOperation
{
	ChangeLifespanToggleOperation(DataSet dataset, Button button, Button enablesync, boolean reusable)
	{
		super(TextFactory.getText(reusable ? "Reusable" : "Sharable"));
		_dataset = dataset;
		_button = button;
		_enablesync = enablesync;
		_reusable = reusable;
		// Example: a box that was just checked gives _value true, so execute sets the flag on and
		// undo sets it off.
		_value = button.getSelection();
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return set(_value);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return set(_value);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return set(!_value);
	}

	private IStatus set(boolean value)
	{
		if (_reusable)
		{
			_dataset.setReusable(value);
		}
		else
		{
			_dataset.setSharable(value);
		}
		if (!_button.isDisposed())
		{
			_button.setSelection(value);
		}
		// enablesync may be null, in which case only the flag and the box are updated. Disposed
		// widgets are skipped, while the dataset still changes.
		if (_enablesync != null && !_enablesync.isDisposed())
		{
			_enablesync.setEnabled(value);
		}
		return Status.OK_STATUS;
	}

	private final DataSet _dataset;
	private final Button _button;
	private final Button _enablesync;
	private final boolean _reusable;
	private final boolean _value;
}
