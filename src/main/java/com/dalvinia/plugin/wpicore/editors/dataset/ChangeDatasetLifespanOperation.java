/*
 * An undoable change of the dataset's lifespan. execute records the current lifespan before the
 * first set, so undo can restore it and redo can reapply the new one. Every path goes through set.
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

/**
 * Sets the lifespan (a DataSet.LIFESPAN_* id) of the dataset and keeps the combo in step.
 */
class ChangeDatasetLifespanOperation extends AbstractOperation
{
	ChangeDatasetLifespanOperation(DatasetEditorPane editor, int lifespan)
	{
		super(TextFactory.getText("Lifespan"));
		_editor = editor;
		_new_lifespan = lifespan;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		_old_lifespan = _editor._dataset.getLifespan();
		return set(_new_lifespan);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return set(_new_lifespan);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return set(_old_lifespan);
	}

	private IStatus set(int lifespan)
	{
		_editor._dataset.setLifespan(lifespan);
		// The dataset is always updated, but the combo only while it still exists, since the
		// operation can outlive the pane's widgets.
		if (!_editor._lifespan.isDisposed())
		{
			// The combo is indexed by position, so the lifespan id is mapped to its index first.
			_editor._lifespan.select(DataSet.getLifespanIndexForID(lifespan));
		}
		return Status.OK_STATUS;
	}

	private final DatasetEditorPane _editor;
	private final int _new_lifespan;
	private int _old_lifespan;
}
