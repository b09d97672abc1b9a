/*
 * Launches the manual merge wizard for importing server monitor logs into a selected load test
 * result. It is enabled only for one result inside one repository when the selection is
 * write-enabled. The wizard receives the workbench modal shell provider, the workbench operation
 * history and the navigator view's undo context.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger.ManualMergeWizard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class ImportServerMonitorLogsAction extends NavigatorSelectionListenerAction
{

    public ImportServerMonitorLogsAction()
    {
        super(TextFactory.getText("Server_Monitor_Logs...")); //$NON-NLS-1$
    }


    @Override
    protected boolean updateSelection(IStructuredSelection selection)
    {
        if (! super.updateSelection(selection))
        { return false; }
        
        // Exactly one load test result, exactly one repository and a write-enabled selection are
        // all required.
        return (getNavigatorSelection().getSelectedLoadtestResults().size() == 1 &&
                getNavigatorSelection().getSelectedRepositories().size() == 1 &&
                getNavigatorSelection().selectionIsWriteEnabled());
    }


    @Override
    public void run()
    {
        // Given enablement, this loop launches one wizard, for the single selected result.
        for (LoadtestResult result : getNavigatorSelection().getSelectedLoadtestResults())
        {
            ManualMergeWizard.launchWizard(PlatformUI.getWorkbench().getModalDialogShellProvider(),
                                           result, 
                                           PlatformUI.getWorkbench().getOperationSupport()
                                                        .getOperationHistory(),
                                           NavigatorUtils.getNavigatorViewUndoContext());
        }
        
    }
}
