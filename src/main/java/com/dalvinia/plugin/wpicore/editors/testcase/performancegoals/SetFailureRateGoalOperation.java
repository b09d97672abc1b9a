/*
 * Undoable operation that sets one failure-rate goal on a list of transactions and pages and can
 * put the previous goals back. The constructor copies the target list and records each target's
 * current goal in the same order, so undo pairs old goals with targets by index. execute and redo
 * write the new goal to every target and undo restores the saved ones, each then asking
 * RefreshManager for a refresh.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Undoable setting of the failure-rate goal of transactions and pages (null: the testcase
 * default). Undo gives each its former goal back.
 */
class SetFailureRateGoalOperation extends AbstractOperation
{
	SetFailureRateGoalOperation(List<Object> targets, FailureRateGoal goal)
	{
		super(TextFactory.getText("SetFailureRateGoalOperation.label"));
		_targets = new ArrayList<Object>(targets);
		_goal = goal;
		// Old goals are captured at construction, not at execute, so a goal changed between
		// construction and the first execute would be overwritten by undo.
		_old_goals = new ArrayList<FailureRateGoal>(_targets.size());
		for (Object target : _targets)
			_old_goals.add(getGoal(target));
	}

	/**
	 * Targets must be transactions or pages: anything that is not an HttpTransaction is cast to
	 * WebPage and fails with ClassCastException.
	 */
	private static FailureRateGoal getGoal(Object target)
	{
		if (target instanceof HttpTransaction)
			return ((HttpTransaction) target).getFailureRateGoal();
		return ((WebPage) target).getFailureRateGoal();
	}

	private static void setGoal(Object target, FailureRateGoal goal)
	{
		if (target instanceof HttpTransaction)
			((HttpTransaction) target).setFailureRateGoal(goal);
		else
			((WebPage) target).setFailureRateGoal(goal);
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
	{
		for (Object target : _targets)
			setGoal(target, _goal);
		// The views are refreshed once, after all targets have changed.
		RefreshManager.getInstance().refreshSoon();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
	{
		// Redo reapplies the same goal; the recorded old goals stay valid because undo put exactly
		// those back.
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
	{
		// Index i pairs each target with the goal captured for it in the constructor; both lists
		// have the same length and order.
		for (int i = 0; i < _targets.size(); i++)
			setGoal(_targets.get(i), _old_goals.get(i));
		RefreshManager.getInstance().refreshSoon();
		return Status.OK_STATUS;
	}

	private final List<Object> _targets;
	private final FailureRateGoal _goal;
	private final List<FailureRateGoal> _old_goals;
}
