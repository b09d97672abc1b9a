/*
 * Check-box action that forwards its state to the ordered URL tree factory's setting for showing
 * pending transactions.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTreeFactory;

import org.eclipse.jface.action.Action;

/**
 * Options ▸ View check item: whether the recorded-order tree shows transactions still in progress
 * (while recording or replaying).
 */
class ShowPendingTransactionsAction extends Action
{
	ShowPendingTransactionsAction(OrderedUrlTreeFactory viewer)
	{
		super(TextFactory.getText("Show_Pending_Transactions"), AS_CHECK_BOX);
		_viewer = viewer;
	}

	/** Sets the check state and applies it to the tree. */
	void setState(boolean show)
	{
		// Restores a stored choice without running the action. Both this path and run end in
		// setShowPendingTransactions.
		setChecked(show);
		_viewer.setShowPendingTransactions(show);
	}

	@Override
	public void run()
	{
		// For a check-box action the check state is already toggled when run is called, so
		// isChecked gives the new choice.
		_viewer.setShowPendingTransactions(isChecked());
	}

	private final OrderedUrlTreeFactory _viewer;
}
