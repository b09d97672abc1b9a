/*
 * Undoable operation that swaps a test case's replay list back to one remembered before a change
 * made elsewhere. It refuses execution, so it acts only through undo and redo on the history. The
 * earlier list is held through a Reference, and once that is cleared, undo is no longer offered.
 * Undo either merges the lists after the user agrees or restores the earlier list outright, saving
 * the current list and displayed replay so redo can put them back.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class ReplaceReplayListOperation
    extends AbstractOperation
{    
    private final TestcaseEditorPane _editor_pane;
    private final Reference<List<HTTPTestCaseReplay>> _old_replays;
    /**
     * Set only by the outright restore in undo and cleared by redo; canRedo depends on it being
     * non-null.
     */
    private List<HTTPTestCaseReplay> _new_replays;
    private HTTPTestCaseReplay _replay_at_undo;
    
    /**
     * @param replays replays available immediately before execution
     */
    public ReplaceReplayListOperation (TestcaseEditorPane editor, Reference<List<HTTPTestCaseReplay>> replays)
    {
        super(TextFactory.getText("ReplaceReplayListOperation.label"));
        _editor_pane = editor;
        _old_replays = replays;
    }

    @Override
    public boolean canExecute ()
    {
        // The replacement has already happened when this operation is created, so it is never run
        // forward and execute just reports cancel.
        return false;
    }

    @Override
    public IStatus execute (IProgressMonitor monitor, IAdaptable info)
        throws ExecutionException
    {
        return Status.CANCEL_STATUS;
    }

    @Override
    public boolean canRedo ()
    {
        return _new_replays != null;
    }

    @Override
    public IStatus redo (IProgressMonitor monitor, IAdaptable info)
        throws ExecutionException
    {
        HTTPTestCase roottc = _editor_pane.getCoreData().testcase;
        roottc.setReplays(_new_replays);
        // Cleared so redo is disabled until another outright undo saves a list again.
        _new_replays = null;
        if (_replay_at_undo != null)
        {
            _editor_pane.getTestcaseSelection().showReplay(_replay_at_undo);
            _replay_at_undo = null;
        }
        _editor_pane.refreshReplays();
        return Status.OK_STATUS;
    }

    @Override
    public boolean canUndo ()
    {
        return _old_replays.get() != null;
    }

    @Override
    public IStatus undo (IProgressMonitor monitor, IAdaptable info)
        throws ExecutionException
    {
        HTTPTestCase roottc = _editor_pane.getCoreData().testcase;
        List<HTTPTestCaseReplay> remembered_replays = _old_replays.get();
        
        if (remembered_replays == null)
        {
            throw new ExecutionException("undo no longer available");
        }
        Shell shell = null;
        if (info != null)
        {
            // Without a Shell adapter no question is asked, and undo falls through to the outright
            // restore.
            shell = info.getAdapter(Shell.class);
        }
        List<HTTPTestCaseReplay> active_replays = roottc.getReplays();
        if (shell != null &&
            MessageDialog.openQuestion(shell,
                                       TextFactory.getText("ReplaceReplayListOperation.replace_title"),
                                       TextFactory.getText("ReplaceReplayListOperation.replace_message")))
        {
            // Merge: remembered replays not still active come first, then all active ones.
            // Example: remembered [A,B] and active [B,C] give [A,B,C]. This path leaves the redo
            // state untouched.
            List<HTTPTestCaseReplay> restored_replays = new LinkedList<>(remembered_replays);
            restored_replays.removeAll(active_replays);
            restored_replays.addAll(active_replays);
            roottc.setReplays(restored_replays);
            // Show the last remembered replay, if the remembered list has one.
            if (!remembered_replays.isEmpty())
            {
                _editor_pane.getTestcaseSelection().showReplay(remembered_replays.get(remembered_replays.size() - 1));
            }
            _editor_pane.refreshReplays();
            return Status.OK_STATUS;
        }
        // Copies the active list so redo restores this snapshot even if the test case's list
        // changes later.
        _new_replays = new ArrayList<HTTPTestCaseReplay>(active_replays);
        // Remembers the displayed replay so redo can show it again.
        _replay_at_undo = _editor_pane.getTestcaseSelection().getDisplayedReplay();
        roottc.setReplays(remembered_replays);
        _editor_pane.refreshReplays();
        return Status.OK_STATUS;
    }
}
