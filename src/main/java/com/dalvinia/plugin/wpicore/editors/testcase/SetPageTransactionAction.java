/*
 * Selection-driven action that reorders a page so the chosen transaction comes first.
 * updateSelection enables it only for a non-replay transaction in a writable testcase, when the
 * transaction has a page and is not already that page's page transaction. run wraps the move in an
 * operation and executes it through the editing pane's operation helper, so the move takes part in
 * undo and redo.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.swt.Disposable;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Makes the selected transaction its page's main (page) transaction, by moving it to the front of
 * the page. Undoable.
 */
class SetPageTransactionAction extends BaseSelectionListenerAction implements Disposable
{
	SetPageTransactionAction(TestcaseEditor2 editor)
	{
		super(TextFactory.getText("SetPageTransactionAction.label"));
		_editor = editor;
		// Stays disabled until updateSelection accepts a selection.
		setEnabled(false);
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection)
	{
		if (!(selection instanceof TransactionSelection) || selection.isEmpty())
			return false;
		TransactionSelection ts = (TransactionSelection) selection;
		// Replays and read-only testcases are never reordered. A missing editing pane also
		// disables the action, because run reaches the operation helper through it.
		if (ts.isReplay() || _editor.getEditingPane() == null || _editor.getEditingPane().getTestcaseSelection().isReadOnly())
			return false;
		return ts.getWebPage() != null && ts.getWebPage().getPageTransaction() != ts.getTransaction();
	}

	@Override
	public void run()
	{
		TransactionSelection ts = (TransactionSelection) getStructuredSelection();
		_editor.getEditingPane().getOperationHelper().runOperation(
			new SetPageTransactionOperation(getText(), ts.getWebPage(), ts.getTransaction()));
	}

	public void dispose()
	{
	}

	/** Moves a transaction to index 0 of its page; undo puts it back where it was. */
	static class SetPageTransactionOperation extends AbstractOperation
	{
		SetPageTransactionOperation(String label, WebPage page, HttpTransaction txn)
		{
			super(label);
			_page = page;
			_txn = txn;
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
		{
			// The index is re-read on every execute, including redo, so undo returns the
			// transaction to where it was just before. A transaction no longer in the page cancels
			// the operation.
			_old_index = _page.findTransaction(_txn);
			if (_old_index < 0)
				return Status.CANCEL_STATUS;
			iComposite removed = _page.remove(_old_index);
			_page.add(removed, 0);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
		{
			return execute(monitor, info);
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
		{
			// Relies on the moved transaction still being at index 0. For example, a transaction
			// moved from index 3 to 0 is removed from 0 and reinserted at 3, and the entries
			// between shift back.
			iComposite removed = _page.remove(0);
			_page.add(removed, _old_index);
			return Status.OK_STATUS;
		}

		private final WebPage _page;
		private final HttpTransaction _txn;
		/**
		 * Not final: execute writes it and undo reads it.
		 */
		private int _old_index;
	}

	private final TestcaseEditor2 _editor;
}
