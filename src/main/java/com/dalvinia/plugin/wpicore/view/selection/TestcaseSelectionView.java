/*
 * Selection view tied to one testcase. When listeners subscribe, it records the root testcase of a
 * single-testcase selection. When that same object is removed from a repository, the view clears
 * itself through displayExec. clearSel always forgets the testcase as well.
 */
package com.dalvinia.plugin.wpicore.view.selection;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;

/**
 * A selection view that shows something of the elements selected in one testcase (its pages,
 * transactions or errors). It keeps the testcase of the selection, and clears itself when that
 * testcase is removed from its repository.
 */
public abstract class TestcaseSelectionView extends WPSelectionView
{
	@Override
	public void subscribeListeners()
	{
		super.subscribeListeners();
		if (_selection instanceof ISingleTestcaseMultipleElementsSelection)
			_selected_testcase = ((ISingleTestcaseMultipleElementsSelection)_selection).getRootTestcase();
	}

	@Override
	public String getUpdatePendingMessage()
	{
		return TextFactory.getText("TestcaseSelectionView.loading");
	}

	@Override
	public void itemRemoved(Repository repo, Object item)
	{
		super.itemRemoved(repo, item);
		// Compares identity, and a null item never matches, even when no testcase is kept.
		if (item != null && item == _selected_testcase)
		{
			// The clearing, the message and the callback are passed to displayExec, since they
			// work on the view's widgets.
			AsyncUpdater.displayExec(new Runnable()
			{
				public void run()
				{
					clearSel();
					showMessage(getNoDisplayMessage());
					testcaseClosed();
				}
			});
		}
	}

	@Override
	public void clearSel()
	{
		_selected_testcase = null;
		super.clearSel();
	}

	/** The testcase of the selection shown, or <code>null</code>. */
	public HTTPTestCase _selected_testcase;
}
