/*
 * Applies a batch of actor replacements as one undoable operation: for each changed edit, redo
 * deletes the edited actor and creates its replacement, and undo deletes the replacement and
 * recreates the edited actor. Edits whose isSameActor is true are skipped, and if every edit is
 * skipped the method returns CANCEL_STATUS without refreshing. Otherwise a deferred refresh is
 * requested through RefreshManager.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.view.actors.EditedActor;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import java.util.Collection;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Operation to configure actors based on a list of "EditedActor" instances.  Each instance
 * identifies an actor's replacement.
 */
public class ConfigureActorOperation extends AbstractOperation
{
    private final Collection<? extends EditedActor<?>> _actors;

    public ConfigureActorOperation(String label, Collection<? extends EditedActor<?>> actors)
    {
        super(label);
        _actors = actors;
    }

    /** IOperation **/
    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // First execution and redo share one path.
        return redo(monitor, info);
    }

    /** IOperation **/
    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        boolean changed = false;
        for (EditedActor<?> edit : _actors)
        {
            // Skip actors that were not changed.
            if (edit.isSameActor())
                continue ;
            // Either side may be null: a null _edited makes the edit a pure creation, a null
            // _created a pure deletion.
            if (edit._edited != null)
                edit._edited.delete();
            if (edit._created != null)
                edit._created.create();
            changed = true;
        }
        if (!changed)
            return Status.CANCEL_STATUS;
        
        RefreshManager.getInstance().refreshSoon();
        return Status.OK_STATUS;
    }

    /** IOperation **/
    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        boolean changed = false;
        for (EditedActor<?> edit : _actors)
        {
            if (edit.isSameActor())
                continue ;
            // Runs redo's two steps in reverse order, so the replacement is gone before the old
            // actor returns.
            if (edit._created != null)
                edit._created.delete();
            // Replace the deleted actor.
            if (edit._edited != null)
                edit._edited.create();
            changed = true;
        }
        if (!changed)
            return Status.CANCEL_STATUS;
        
        RefreshManager.getInstance().refreshSoon();        
        return Status.OK_STATUS;
    }
}
