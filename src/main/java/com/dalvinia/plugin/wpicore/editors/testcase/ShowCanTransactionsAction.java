/*
 * Check-box action that forwards its state to the ordered URL tree factory's setting for showing
 * can transactions.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTreeFactory;

import org.eclipse.jface.action.Action;

/**
 * Options ▸ View check item: whether the recorded-order tree shows the "can" (intercepted)
 * transactions under their transaction.
 */
class ShowCanTransactionsAction extends Action
{
	ShowCanTransactionsAction(OrderedUrlTreeFactory viewer)
	{
		super(TextFactory.getText("Show_Can_Transactions"), AS_CHECK_BOX);
		_viewer = viewer;
	}

	/** Sets the check state and applies it to the tree. */
	void setState(boolean show)
	{
		// Restores a stored choice without running the action. Both this path and run end in
		// setShowCanTransactions.
		setChecked(show);
		_viewer.setShowCanTransactions(show);
	}

	@Override
	public void run()
	{
		// For a check-box action the check state is already toggled when run is called, so
		// isChecked gives the new choice.
		_viewer.setShowCanTransactions(isChecked());
	}

	private final OrderedUrlTreeFactory _viewer;
}
