/*
 * Turns whatever the workbench selected into a NavigatorSelection, which the base action's
 * selection handling uses to enable or disable each subclass. Subclasses override updateSelection,
 * call this version first, and then read getNavigatorSelection.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Base of the navigator's actions: they see the current selection as a {@link NavigatorSelection}
 * and enable themselves from it.
 */
public abstract class NavigatorSelectionListenerAction extends BaseSelectionListenerAction
{
    protected NavigatorSelectionListenerAction(String text)
    {
        super(text);
    }


    /**
     * Accepts only selections that read as navigator resources (an empty one included);
     * subclasses narrow this further.
     */
    @Override
    protected boolean updateSelection(IStructuredSelection selection)
    {
        // BaseSelectionListenerAction calls this on each selection change and enables the action
        // from the result.
        return toNavigatorSelection(selection) != null;
    }


    /**
     * The current selection as navigator resources; empty when it holds anything else.
     */
    public NavigatorSelection getNavigatorSelection()
    {
        NavigatorSelection selection = toNavigatorSelection(getStructuredSelection());
        // Falls back to an empty selection, so callers never get null.
        if (selection == null)
            return new NavigatorSelection(Collections.<NavigatorResource>emptySet());
        return selection;
    }


    /**
     * Testcase, dataset... selections are converted to their resources; a structured selection
     * of resources is taken as it is. Null for anything else.
     */
    private static NavigatorSelection toNavigatorSelection(IStructuredSelection selection)
    {
        ISelection resolved = NavigatorSelection.resolveAsNavigatorSelection(selection);
        // A resolver result that is already a NavigatorSelection is used as it is.
        if (resolved instanceof NavigatorSelection)
            return (NavigatorSelection) resolved;
        if (!(resolved instanceof IStructuredSelection))
            return null;
        List<NavigatorResource> resources = new ArrayList<NavigatorResource>();
        for (Object element : ((IStructuredSelection) resolved).toList())
        {
            // A single element that is not a resource rejects the whole selection; an empty
            // selection passes and gives an empty NavigatorSelection.
            if (!(element instanceof NavigatorResource))
                return null;
            resources.add((NavigatorResource) element);
        }
        return new NavigatorSelection(resources);
    }
}
