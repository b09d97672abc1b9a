package com.dalvinia.plugin.wpicore.operations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * This operation is a convenience class for implementing an operation which is
 * made up by sub operations. This simplifies implementation of undo, redo and
 * execute for an operation which consists of multiple (undoable) sub operations
 * which have to be performed as a user-level undoable entity.
 * 
 * This can be used as an easy wrapper to perform undoable code without actually
 * implementing it as an operation but rather use other already implemented
 * operations.
 */
public class AbstractMultipleOperation extends AbstractOperation {

	private final ArrayList<IUndoableOperation> _operations;

	/**
	 * Constructor for a new instance of the class.
	 * 
	 * @param name the name of the resulting operation
	 * @param ops the operations that should be executed
	 */
	public AbstractMultipleOperation(String name,
			Collection<IUndoableOperation> ops) {
		super(name);
		// Copied, so later changes to the caller's collection have no effect on this operation.
		_operations = new ArrayList<IUndoableOperation>(ops);
	}

	/** {@inheritDoc} */
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		if (monitor == null)
			monitor = new NullProgressMonitor();

		// Each sub-operation gets one tick of the monitor.
		monitor.beginTask(this.getLabel(), this._operations.size());

		IStatus result = Status.OK_STATUS;
		for (IUndoableOperation impl : this._operations) {
			result = impl
					.execute(new SubProgressMonitor(monitor, 1), info);
			// Severities ERROR and CANCEL stop the loop. Sub-operations already run are not undone
			// here. INFO and WARNING continue, and only the last status is returned. An empty list
			// returns OK_STATUS.
			if (result.getSeverity() >= IStatus.ERROR)
				return result;
		}
		monitor.done();
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		if (monitor == null)
			monitor = new NullProgressMonitor();

		monitor.beginTask(this.getLabel(), this._operations.size());

		IStatus result = Status.OK_STATUS;
		for (IUndoableOperation impl : this._operations) {
			result = impl.redo(new SubProgressMonitor(monitor, 1), info);
			if (result.getSeverity() >= IStatus.ERROR)
				return result;
		}
		monitor.done();
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		if (monitor == null)
			monitor = new NullProgressMonitor();

		monitor.beginTask(this.getLabel(), this._operations.size());

		IStatus result = Status.OK_STATUS;
		ArrayList<IUndoableOperation> ops = new ArrayList<IUndoableOperation>(
				this._operations);
		// Later operations are undone first, so each undo sees the state its own execute left
		// behind.
		Collections.reverse(ops); // reverse order ...
		for (IUndoableOperation impl : ops) {
			result = impl.undo(new SubProgressMonitor(monitor, 1), info);
			if (result.getSeverity() >= IStatus.ERROR)
				return result;
		}
		monitor.done();
		return result;
	}

}
