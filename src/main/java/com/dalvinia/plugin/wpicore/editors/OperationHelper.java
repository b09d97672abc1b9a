package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.workbench.operation.UndoContextFactory;
import com.dalvinia.repository.Repository;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;

/**
 * Runs operations through the workbench's shared operation history, tagging each with this
 * helper's UI undo context and, if set, the element context. It passes itself to the history as
 * the IAdaptable info, so the history can ask it for a Shell.
 */
public class OperationHelper implements IAdaptable {
	/**
	 * A filter to detect if events are ours or someone else's
	 */
	private IOperationHistoryListener _context_filter = null;
	
	/// Replaced (never mutated in place) whenever a listener is added or removed
	volatile IOperationHistoryListener[] _listeners = new IOperationHistoryListener[0];
	
	/// Different operation contexts
	final IUndoContext _ui_undo_context = new UndoContext();
	private IUndoContext _element_context;

	/// Lazily initialized
	private IOperationHistory _operation_history;
	private final IWorkbench _workbench;

	/*-------------+
	 | Constructor |
	 +-------------*/
	
	public OperationHelper(IWorkbench workbench) {
		Assert.isNotNull(workbench);

		_workbench = workbench;
	}
	
	/*----------+
	 | Accessor |
	 +----------*/
	
	/**
	 * Gets (and lazily fetches) the operation history of the workbench,
	 * installing the context filter if one is already defined.
	 */
	private synchronized IOperationHistory getUndoHistory() {
		// The history is fetched on first use. A filter created before this point is installed
		// here, and addOperationListener installs one only when the history already exists, so the
		// filter is added exactly once either way.
		if (_operation_history == null) {
			_operation_history = _workbench.getOperationSupport().getOperationHistory();
			if (_context_filter != null) {
				_operation_history.addOperationHistoryListener(_context_filter);
			}
		}
		
		return _operation_history;
	}
	
	public IShellProvider getShellProvider() {
		return _workbench.getActiveWorkbenchWindow();
	}
	
	/*---------------------+
	 | Progress and status |
	 +---------------------*/
	
	protected IProgressMonitor getProgressMonitor () {
		// This default passes a null monitor to the history. Subclasses may override it to supply
		// one.
		return null;
	}
	
	/**
	 * Attempt to execute the operation.  If the operation fails, displays an
	 * error dialogue (just like the API to Eclipse's Operation History).  Hence,
	 * we never throw the ExecutionException.  Cancellations are also communicated
	 * via the status returned, but do not cause error dialogues.
	 */
	public IStatus runOperation(IUndoableOperation operation) {
		IStatus result;
		try {
			result = runOperationWithException(operation);
		}
		// If there's an error, we will be unable to undo.
		catch (ExecutionException ee) {
			result = new Status(IStatus.ERROR, "com.dalvinia.wpicore", ee.getLocalizedMessage(), ee);
			WpiCore.getDefault().getLog().log(result);

			// The status carries the message, so the dialog title and message are left null.
			ErrorDialog.openError(getShell(), /*dialogTitle*/null, /*message*/null, result);
		}

		return result;
	}
	
	/**
	 * Run operation, passing ExecutionExceptions to the caller.  Cancellations 
	 * are communicated via the status returned.  We run via the history (which 
	 * puts us in the editor's undo environment).
	 */
	public IStatus runOperationWithException(IUndoableOperation operation) throws ExecutionException {
		// Contexts must be assigned before execute. The history files the operation under the
		// contexts it has at that moment.
		assignContexts(operation);
		// Passing this as the info lets the history reach getAdapter(Shell.class) for any UI it
		// needs.
		return getUndoHistory().execute(operation, getProgressMonitor(), this);
	}
	
	/**
	 * If the operation was executed before the caller storing it here, we can 
	 * put it into the operation history.
	 */
	public void addPreExecutedOperation(IUndoableOperation operation) {
		assignContexts(operation);
		getUndoHistory().add(operation);
	}
	
	private void assignContexts(IUndoableOperation operation) {
		operation.addContext(_ui_undo_context);
		if (_element_context != null) {
			operation.addContext(_element_context);
		}
	}
	
	/**
	 * @return STATUS_OK, or STATUS_CANCEL or (if there was an exception) STATUS_ERROR.
	 */
	public IStatus undoOperation(IUndoableOperation operation) {
		IStatus result;
		try {
			result = getUndoHistory().undoOperation(operation, getProgressMonitor(), this);
		}
		// If there's an error, we will be unable to undo.
		catch (ExecutionException ee) {
			result = new Status(IStatus.ERROR, "com.dalvinia.wpicore", ee.getLocalizedMessage(), ee);
			WpiCore.getDefault().getLog().log(result);

			ErrorDialog.openError(getShell(), /*dialogTitle*/null, /*message*/null, result);
		}
		return result;
	}

	/*----------+
	 | Modeless |
	 +----------*/

	public IUndoContext getUndoContext() {
		return _ui_undo_context;
	}
	
	/*-----------------+
	 | IAdaptable Impl |
	 +-----------------*/
	
	public Object getAdapter (Class adapter) {
		if (adapter == Shell.class)
			return getShell();

		if (adapter.isInstance(this))
	           return this;

		return null;
	}
	
	public Shell getShell() {
		return getShellProvider().getShell();
	}
	
	/*-----------+
	 | Decstruct |
	 +-----------*/

	/**
	 * Get rid of history in these contexts
	 */
	public void clearHistory() {
		// If the history was never fetched, no operation can have been added through this helper.
		if (_operation_history == null)
			return;

		// The last flag is false, so the contexts stay on their operations and this helper can
		// keep being used. dispose() passes true instead.
		_operation_history.dispose(_ui_undo_context, true, true, false);

		if (_element_context != null) {
			_operation_history.dispose(_element_context, true, true, false);
		}
	}

	/**
	 * Disposes the UI undo context's history and detaches the context filter.
	 */
	public synchronized void dispose() {
		// Only the UI context is flushed here. Clearing the history reference makes a later
		// getUndoHistory fetch it again and reinstall any new filter.
		if (_operation_history != null) {
			_operation_history.dispose(_ui_undo_context, true, true, true);

			if (_context_filter != null) {
				_operation_history.removeOperationHistoryListener(_context_filter);
				_context_filter = null;
			}
			_operation_history = null;
		}
	}
	
	/*----------------------------+
	 | Operation History Listener |
	 +----------------------------*/
	
	/**
	 * Add an operation history listener (which gets ones past the filter)
	 * 
	 * We can be called on a foreign thread, so we need to have locks here.
	 * We can be called by multiple threads, so we need to be synchronized. 
	 */
	public synchronized void addOperationListener(IOperationHistoryListener listener) {
		Assert.isNotNull(listener);
		// Copy-on-write: a new array is assigned, so a filter that is already looping over the old
		// one is unaffected.
		_listeners = ArrayUtils.addTo(_listeners, listener);
		
		// Define the filter which will broadcast to all listeners
		if (_context_filter == null) {
			_context_filter = new IOperationHistoryListener() {
				public void historyNotification (final OperationHistoryEvent event) {
					// check context
					if (!event.getOperation().hasContext(OperationHelper.this._ui_undo_context))
					{
						return;
					}

					// broadcast event to listeners
					for (IOperationHistoryListener listener : _listeners) {
						try {
							listener.historyNotification(event);
						}
						catch (RuntimeException re) {
							Debug.log.out("OperationSupport$ContextFilter - error dispatching listener", re);
						}
					}
				}
			};

			// install this in
			if (_operation_history != null)
				_operation_history.addOperationHistoryListener(_context_filter);
		}
	}
	
	/**
	 * Remove a listener
	 */
	public synchronized void removeOperationListener(IOperationHistoryListener listener) {
		IOperationHistoryListener[] oldlisteners = _listeners;
		_listeners = ArrayUtils.removeFrom(oldlisteners, listener);
		// Getting the same array back means the listener was not registered, so the filter is left
		// alone.
		if (_listeners == oldlisteners)
			return;
		
		assert(_context_filter != null);
		// When the last listener is removed, the filter is detached and dropped. The next add
		// creates a fresh one.
		if (_listeners.length == 0) {
			if (_operation_history != null)
				_operation_history.removeOperationHistoryListener(_context_filter);
			_context_filter = null;
		}
	}

	

	/**
	 * Set the undo context to be the given element (owner might not be the element itself)
	 */
	public void setRepositoryElementContext(Repository repo, Object element) {
		// This applies only to operations run or added afterwards. Those already in the history
		// keep the contexts they had.
		_element_context = UndoContextFactory.createRepositoryElementContext(element, repo);
	}
}
