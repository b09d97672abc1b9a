/*
 * Enables a promote action only when every element of a multi-testcase selection belongs to one
 * replay and the editor's repository is write-enabled. Running it asks the user to confirm, then
 * hands a PromoteReplayOperation for that replay to the editor's operation helper, so the change
 * goes through its undo history.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

class PromoteReplayAction extends BaseSelectionListenerAction
{
	private HTTPTestCaseReplay _selected_replay;
	private final TestcaseEditorPane _editor;

	public PromoteReplayAction(TestcaseEditorPane editor)
	{
		super(TextFactory.getText("PromoteReplayAction.label")); //$NON-NLS-1$
		_editor = editor;
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection)
	{
		// Cleared first so a replay from an earlier selection is never kept when the new selection
		// is rejected.
		_selected_replay = null;
		if (!(selection instanceof IMultipleTestcasesMultipleElementsSelection)) return false;
		_selected_replay = getReplay((IMultipleTestcasesMultipleElementsSelection) selection);
		return _selected_replay != null && PromoteReplayOperation.canPromote(_selected_replay)
				&& _editor.getCoreData().repository.isWriteEnabled();
	}

	@Override
	public void run()
	{
		// give the user a chance to bail
		boolean proceed = MessageDialog.openConfirm(
				_editor.getControl().getShell(),
				TextFactory.getText("PromoteReplayAction.prompt.title"), //$NON-NLS-1$
				TextFactory.getText("PromoteReplayAction.prompt.message")); //$NON-NLS-1$
		if (!proceed) return;

		// Uses the replay stored by the last updateSelection call.
		_editor.getOperationHelper().runOperation(new PromoteReplayOperation(_editor, _selected_replay));
	}

	private static HTTPTestCaseReplay getReplay(IMultipleTestcasesMultipleElementsSelection selection)
	{
		Iterator<? extends ISingleTestcaseElementSelection> it = selection.getSelectedElements().iterator();
		// An empty selection yields no replay.
		if (!it.hasNext()) return null;
		HTTPTestCaseReplay replay = it.next().getReplay();
		if (replay == null) return null;
		// Replays are compared by reference, so elements with replays R, R, S yield null, while R,
		// R, R yield R.
		while (it.hasNext())
			if (replay != it.next().getReplay()) return null;
		return replay;
	}
}
