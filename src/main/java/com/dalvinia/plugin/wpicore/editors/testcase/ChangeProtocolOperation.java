/*
 * Undoable operation that sets or clears the secure flag on a fixed list of transactions. The
 * constructor copies the list and records each transaction's current flag, so it must be built
 * before the change is made. execute and redo set every flag to the target value, undo restores
 * each recorded flag by index, and each of them ends by asking RefreshManager for a refresh.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Undoable switch of transactions between HTTP and HTTPS. Undo gives each transaction back the
 * protocol it had.
 */
class ChangeProtocolOperation extends AbstractOperation
{
	ChangeProtocolOperation(String label, Collection<HttpTransaction> transactions, boolean secure)
	{
		super(label);
		// Copied so that later changes to the caller's collection cannot shift the indices
		// _was_secure relies on.
		_transactions = new ArrayList<HttpTransaction>(transactions);
		_secure = secure;
		_was_secure = new boolean[_transactions.size()];
		for (int i = 0; i < _was_secure.length; i++)
			_was_secure[i] = _transactions.get(i).isSecure();
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
	{
		for (HttpTransaction txn : _transactions)
			txn.setSecure(_secure);
		RefreshManager.getInstance().refreshSoon();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
	{
		// Redo runs the same forward change as execute.
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
	{
		for (int i = 0; i < _was_secure.length; i++)
			_transactions.get(i).setSecure(_was_secure[i]);
		RefreshManager.getInstance().refreshSoon();
		return Status.OK_STATUS;
	}

	private final List<HttpTransaction> _transactions;
	private final boolean _secure;
	private final boolean[] _was_secure;
}
