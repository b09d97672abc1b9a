/*
 * Enables itself for a single selected testcase, browser testcase or load configuration; on run it
 * opens the matching properties dialog and then schedules a refresh.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.dialogs.LoadProfilePropertiesDialog;
import com.dalvinia.plugin.wpicore.dialogs.TestcasePropertiesDialog;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the properties dialog of the one selected testcase or load configuration.
 */
public class NavigatorPropertiesAction extends NavigatorSelectionListenerAction
{
    public NavigatorPropertiesAction()
    {
        super(TextFactory.getText("Properties"));
    }


    @Override
    protected boolean updateSelection(IStructuredSelection selection)
    {
        // The base check comes first, so a selection holding anything other than navigator
        // resources disables the action before its size is read.
        if (!super.updateSelection(selection) || getNavigatorSelection().getResources().size() != 1)
            return false;
        NavigatorResource resource = getNavigatorSelection().getResources().iterator().next();
        return getTestcase(resource) != null || resource.getLoadProfile() != null;
    }


    @Override
    public void run()
    {
        // Relies on updateSelection having required exactly one resource.
        NavigatorResource resource = getNavigatorSelection().getResources().iterator().next();
        Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
        ITestcase testcase = getTestcase(resource);
        // A testcase is tried before the load profile, so a resource that has both opens the
        // testcase dialog.
        if (testcase != null)
        {
            // The dialog changes the testcase outside the undo history, which is therefore dropped.
            if (new TestcasePropertiesDialog(shell, resource.getRepository(), testcase).open() == Window.OK)
                NavigatorUtils.clearUndoHistory();
        }
        else if (resource.getLoadProfile() != null)
            new LoadProfilePropertiesDialog(shell, resource.getLoadProfile()).open();
        // Runs after either dialog, whichever button closed it.
        RefreshManager.getInstance().refreshSoon();
    }


    private static ITestcase getTestcase(NavigatorResource resource)
    {
        // A plain testcase wins over a browser testcase; the result is null when the resource has
        // neither.
        if (resource.getTestcase() != null)
            return resource.getTestcase();
        return resource.getBrowserTestcase();
    }
}
