/*
 * Deletes a navigator selection as one undoable operation. Redo first executes the given reference
 * removals, then runs the base operation. Its per-resource hook deletes each item that offers edit
 * options and keeps the Runnable that restores it. Undo runs in the opposite order, restoring
 * items before their references. Both directions ask for a view refresh at the end.
 */
package com.peltanor.plugin.wpicore.navigator2.operations;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Deletes the selected items that offer edit options from their repositories, together with the
 * given removals of references to them (datasets used by testcases); undo puts both back.
 */
public class NavigatorDeleteOperation extends AbstractNavigatorOperation
{
    public NavigatorDeleteOperation(NavigatorSelection selection, List<RemoveDataSourceCommand> removals)
    {
        super(TextFactory.getTranslatableText("Delete_X"), selection);
        // Copied, so later changes to the caller's list don't alter what redo and undo replay.
        _removals = new ArrayList<RemoveDataSourceCommand>(removals);
    }


    /**
     * References are removed before the items themselves, so no testcase is left pointing at a
     * deleted dataset.
     */
    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        for (RemoveDataSourceCommand removal : _removals)
            removal.execute();
        IStatus status = super.redo(monitor, info);
        // The refresh is requested after both steps, whatever status the base operation returned.
        RefreshManager.getInstance().refreshSoon();
        return status;
    }


    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // Items are restored before their references, the reverse of redo, so a restored reference
        // never points at an item still missing.
        IStatus status = super.undo(monitor, info);
        // The last removal executed is undone first: with removals A then B, undo runs B, then A.
        for (int i = _removals.size() - 1; i >= 0; i--)
            _removals.get(i).undo();
        RefreshManager.getInstance().refreshSoon();
        return status;
    }


    @Override
    protected void doToResource(NavigatorResource resource)
    {
        // Items without edit options are skipped and get no map entry, so undoToResource finds
        // nothing to run for them.
        if (resource.offerEditOptions())
            _undeletes.put(resource, resource.deleteWithUndo());
    }


    @Override
    protected void undoToResource(NavigatorResource resource)
    {
        // Removed rather than read, so each restore runs once and a later redo stores a fresh
        // Runnable.
        Runnable undelete = _undeletes.remove(resource);
        if (undelete != null)
            undelete.run();
    }


    private final List<RemoveDataSourceCommand> _removals;
    /**
     * One restore action per deleted resource, filled by doToResource and emptied again by
     * undoToResource.
     */
    private final Map<NavigatorResource<?>, Runnable> _undeletes = new HashMap<NavigatorResource<?>, Runnable>();
}
