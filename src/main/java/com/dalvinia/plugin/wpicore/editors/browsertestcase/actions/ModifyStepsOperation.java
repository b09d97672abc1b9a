/*
 * Wraps a change to a testcase's steps in an undoable operation, registered under the testcase's
 * undo context. Factory methods capture the selected steps and build a change function; doNow runs
 * it through the history, and execute snapshots the top-level steps first and cancels when nothing
 * changed. Undo and redo do not reverse the change: they swap in whole copies of the top-level
 * step list. Step edits with the same label on the same steps, less than two seconds apart, are
 * merged: the new operation takes over the oldest snapshot and the previous operation is dropped
 * from the history.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.workbench.operation.UndoContextFactory;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;

/**
 * An undoable change to the steps of a browser testcase. Undo puts back a copy of the steps
 * taken before the change; redo puts back the copy taken before the undo.
 */
public class ModifyStepsOperation extends AbstractOperation
{
    private ModifyStepsOperation(String label, BrowserTestcaseSelection selection, Consumer<SteppedTestcase> change)
    {
        super(label);
        _testcase = selection.getTestcase();
        _change = change;
        // doNow uses this first context to find the previous operation.
        addContext(UndoContextFactory.createTestcaseContext(_testcase, selection.getRepository()));
    }

    /**
     * Runs the operation through the workbench's history, so that it can be undone. An edit that
     * goes on the one just made (the same edit of the same steps, such as the next typed character
     * of a field) joins it: one Undo takes back the whole run.
     */
    public static void doNow(IUndoableOperation operation)
    {
        try
        {
            IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
            // The previous operation must be read before execute, because afterwards this
            // operation becomes the latest one to undo.
            IUndoableOperation last = history.getUndoOperation(operation.getContexts()[0]);
            history.execute(operation, null, null);
            // Merging is checked after execution, once continues can see this operation's done
            // time and whether it recorded anything.
            if (operation instanceof ModifyStepsOperation && ((ModifyStepsOperation)operation).continues(last))
            {
                ((ModifyStepsOperation)operation)._before = ((ModifyStepsOperation)last)._before;
                history.replaceOperation(last, new IUndoableOperation[0]);
            }
        }
        catch (ExecutionException e)
        {
            // Execution failures are logged, not rethrown, so callers get no error.
            Debug.log.out("ModifyStepsOperation.doNow() - " + operation.getLabel(), e);
        }
    }

    /**
     * Puts the source steps before (1), after (2) or into (3) the destination's first step, or at
     * the end for any other location; moves them, or inserts copies.
     */
    public static ModifyStepsOperation moveSteps(String label, BrowserTestcaseSelection source,
        BrowserTestcaseSelection destination, int location, boolean move)
    {
        // The selected steps are copied into a new list now, so later changes to the selection do
        // not alter what the operation acts on.
        final List<Step> steps = new ArrayList<Step>(source.getSteps());
        final Step target = destination.getSteps().isEmpty() ? null : destination.getSteps().get(0);
        // Any location outside the range from BEFORE to INTO is treated as INTO.
        final int where = location >= SteppedTestcase.BEFORE && location <= SteppedTestcase.INTO ? location : SteppedTestcase.INTO;
        return new ModifyStepsOperation(label, destination, tc ->
        {
            List<Step> moving = new ArrayList<Step>();
            for (Step step : steps)
            {
                // after an undo the testcase holds copies of the steps: act on its own
                Step own = tc.getStep(step.toStepID());
                Step current = own != null ? own : step;
                // Copies get new ids, so inserted steps can sit next to the originals.
                moving.add(move ? current : current.copyWithNewIds());
            }
            // The target is looked up by id in the testcase when the change runs, like the moving
            // steps; with no destination step, INTO is used with a null target.
            tc.moveSteps(moving, target == null ? null : tc.getStep(target.toStepID()), target == null ? SteppedTestcase.INTO : where);
        });
    }

    public static ModifyStepsOperation deleteSteps(String label, BrowserTestcaseSelection selection)
    {
        final List<Step> steps = new ArrayList<Step>(selection.getSteps());
        // Removes the captured step objects themselves, without looking them up by id.
        return new ModifyStepsOperation(label, selection, tc -> tc.removeSteps(steps));
    }

    public static ModifyStepsOperation modifySteps(String label, BrowserTestcaseSelection selection, Modification<Step> modification)
    {
        final List<Step> steps = new ArrayList<Step>(selection.getSteps());
        ModifyStepsOperation operation = new ModifyStepsOperation(label, selection, tc -> tc.modifySteps(steps, modification));
        // Only operations built here record step ids, so only they can merge in doNow; moves and
        // deletes never continue a previous operation.
        operation._step_ids = new HashSet<StepID>();
        for (Step step : steps)
            operation._step_ids.add(step.toStepID());
        return operation;
    }

    /** Puts the step in the place of the selected step with its id. */
    public static ModifyStepsOperation replaceStep(BrowserTestcaseSelection selection, final Step new_step)
    {
        return modifySteps(TextFactory.getText("ModifyStepsOperation.edit_step"), selection,
            step -> step.toStepID().equals(new_step.toStepID()) ? new_step : null);
    }

    public static ModifyStepsOperation modifyCustomDescription(BrowserTestcaseSelection selection, final Modification<String> modification)
    {
        return modifySteps(TextFactory.getText("ModifyStepsOperation.edit_description"), selection, step ->
        {
            step.setCustomDescription(modification.modify(step.getCustomDescription()));
            // The step is changed in place and returned as its own replacement.
            step.touch();
            return step;
        });
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // The snapshot is taken before the change, so undo can restore it.
        _before = snapshot();
        _change.accept(_testcase);
        // a change that leaves the steps as they were (an editor giving back the value it was shown) is not recorded
        if (isUnchanged())
        {
            _before = null;
            // Dropping the snapshot makes canUndo false, and the CANCEL_STATUS result reports that
            // nothing changed.
            return Status.CANCEL_STATUS;
        }
        // The completion time feeds the two-second merge window in continues.
        _done_millis = System.currentTimeMillis();
        return Status.OK_STATUS;
    }

    /** True when this change of steps, just done, goes on the last one: same name, same steps, made within a typing pause. */
    private boolean continues(IUndoableOperation last)
    {
        // Both operations must still be undoable and this one must carry step ids, so a cancelled
        // no-op never merges.
        if (!(last instanceof ModifyStepsOperation) || !canUndo() || !last.canUndo() || _step_ids == null)
            return false;
        ModifyStepsOperation previous = (ModifyStepsOperation)last;
        // Example: two description edits of the same steps 1500 ms apart merge; 2500 ms apart they
        // stay separate undo steps.
        return getLabel().equals(previous.getLabel()) && _step_ids.equals(previous._step_ids)
            && _done_millis - previous._done_millis < TYPING_PAUSE_MILLIS;
    }

    /** True when the testcase's top steps are set as in the copy taken before the change. */
    private boolean isUnchanged()
    {
        List<Step> steps = _testcase.getChildSteps();
        // Only the top-level list is compared, position by position with hasSameSettings; a
        // different count already counts as a change.
        if (steps.size() != _before.size())
            return false;
        for (int i = 0; i < steps.size(); i++)
            if (!steps.get(i).hasSameSettings(_before.get(i)))
                return false;
        return true;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // The state just before undo is kept, so redo can put it back.
        _after = snapshot();
        restore(_before);
        return Status.OK_STATUS;
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        restore(_after);
        return Status.OK_STATUS;
    }

    @Override
    public boolean canUndo()
    {
        return _before != null;
    }

    @Override
    public boolean canRedo()
    {
        return _after != null;
    }

    /** Copies of the top steps (with their ids). */
    private List<Step> snapshot()
    {
        List<Step> copies = new ArrayList<Step>();
        for (Step step : _testcase.getChildSteps())
            copies.add(step.copy());
        return copies;
    }

    /** Replaces the top steps of the testcase by copies of the saved ones. */
    private void restore(List<Step> steps)
    {
        // Removes the steps through a copied list rather than passing the testcase's own child
        // list.
        _testcase.removeSteps(new ArrayList<Step>(_testcase.getChildSteps()));
        List<Step> copies = new ArrayList<Step>();
        for (Step step : steps)
            copies.add(step.copy());
        // A null target with INTO puts the copies back as the testcase's top steps.
        _testcase.moveSteps(copies, null, SteppedTestcase.INTO);
    }

    /** Edits further apart than this are undone one by one. */
    private static final long TYPING_PAUSE_MILLIS = 2000;

    private final SteppedTestcase _testcase;
    private final Consumer<SteppedTestcase> _change;
    private List<Step> _before;
    private List<Step> _after;
    private Set<StepID> _step_ids;
    private long _done_millis;
}
