/*
 * Opens the statistics export dialog for the selected load test result. It is enabled only when
 * exactly one result is selected.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.StatisticsExportDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

public class ExportReportMetricsAction extends Action
{
    public ExportReportMetricsAction(NavigatorSelection selection)
    {
        _selection = selection;
        setText(TextFactory.getText("Metrics...")); //$NON-NLS-1$
        setEnabled(_selection.getSelectedLoadtestResults().size() == 1);
    }

    
    public void run()
    {
        // Enablement limits this to a single dialog. The loop builds one StatisticsExportDialog
        // per selected result over the workbench's modal dialog shell.
        for (LoadtestResult result : _selection.getSelectedLoadtestResults())
        {
            StatisticsExportDialog dlg = new StatisticsExportDialog(
                            PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                            result);
            dlg.open();
        }
    }
    
    
    private NavigatorSelection _selection;

}
