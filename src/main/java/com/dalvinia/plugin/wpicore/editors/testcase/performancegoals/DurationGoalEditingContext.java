/*
 * Base for editing the duration goal of a batch of same-kind elements. openGoalEditor shows
 * GoalDialog, whose DurationGoalSelector receives this context as goal provider together with the
 * testcase and the elements. On OK, SetDurationGoalOperation applies the chosen goal through the
 * editor's operation helper. Subclasses define how a goal is read, created, stored and remembered.
 * The element list is copied at construction, so the dialog, the operation and its undo all work
 * in one fixed order.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.DurationGoalProvider;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.performance.DurationGoalSelector;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The duration goal of some elements of one kind (pages or transactions) of a testcase, being
 * edited: a dialog picks default / none / custom, and an undoable operation sets it.
 */
abstract class DurationGoalEditingContext<T, G extends DurationGoal> implements DurationGoalProvider<T, G>
{
	DurationGoalEditingContext(Collection<T> elements, HTTPTestCase testcase)
	{
		// The copy keeps the index pairing between _elements and the operation's saved old goals
		// intact, even if the caller's collection changes later.
		_elements = new ArrayList<T>(elements);
		_testcase = testcase;
	}

	/** Sets the element's own goal; null makes it use the testcase default. */
	protected abstract void setCustomGoal(T element, G goal);

	/** Remembers the goal as the next default offered. */
	protected abstract void rememberEntered(G goal);

	/**
	 * Opens the goal dialog; on OK sets the goal through the editor's operation history. True when
	 * it was set.
	 */
	boolean openGoalEditor(TestcaseEditorPane editor)
	{
		GoalDialog dialog = new GoalDialog(editor.getControl().getShell());
		if (dialog.open() != Dialog.OK)
			return false;
		// GoalDialog sets _goal only after a valid OK. The value may be null, which the code
		// passes on so the elements fall back to the testcase default.
		G goal = dialog._goal;
		// Null and no-op goals are not remembered, so only real limits become the next offered
		// default; the subclasses' rememberEntered also never gets null.
		if (goal != null && !goal.isNoOp())
			rememberEntered(goal);
		// True only when the operation helper reports an OK status for the executed operation.
		return editor.getOperationHelper().runOperation(new SetDurationGoalOperation(goal)).isOK();
	}

	private class GoalDialog extends Dialog
	{
		GoalDialog(Shell shell)
		{
			super(shell);
		}

		@Override
		protected void configureShell(Shell shell)
		{
			super.configureShell(shell);
			shell.setText(TextFactory.getText("DurationGoalEditingContext.title"));
		}

		@Override
		protected Control createDialogArea(Composite parent)
		{
			Composite area = (Composite) super.createDialogArea(parent);
			_selector = new DurationGoalSelector<T, G>(area, DurationGoalEditingContext.this);
			// The selector starts from the current goals of this context's testcase and elements.
			_selector.setSelection(_testcase, _elements);
			return area;
		}

		@Override
		protected void okPressed()
		{
			// Returning without calling super keeps the dialog open while the selection is
			// invalid.
			if (!_selector.hasValidSelection())
				return;
			_goal = _selector.getSelection();
			super.okPressed();
		}

		private DurationGoalSelector<T, G> _selector;
		private G _goal;
	}

	private class SetDurationGoalOperation extends AbstractOperation
	{
		SetDurationGoalOperation(G goal)
		{
			super(TextFactory.getText("SetDurationGoalOperation.label"));
			_goal = goal;
			// Old goals are captured at construction, before execute, in the order of _elements;
			// undo restores them pairwise by index.
			for (T element : _elements)
				_old_goals.add(getCustomGoal(element));
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
		{
			for (T element : _elements)
				setCustomGoal(element, _goal);
			// Changing goals does not repaint views by itself, so a refresh is scheduled after
			// every change, and again after undo.
			RefreshManager.getInstance().refreshSoon();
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
			for (int i = 0; i < _elements.size(); i++)
				setCustomGoal(_elements.get(i), _old_goals.get(i));
			RefreshManager.getInstance().refreshSoon();
			return Status.OK_STATUS;
		}

		private final G _goal;
		private final List<G> _old_goals = new ArrayList<G>();
	}

	final List<T> _elements;
	final HTTPTestCase _testcase;
}
