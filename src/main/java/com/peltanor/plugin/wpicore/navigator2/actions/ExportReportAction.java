/*
 * Picks the export target once, when the action is built from a selection, then on run builds the
 * matching report and hands it to the export dialog. Later selection changes do not affect an
 * action that already exists.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.dialogs.ReportExportDialog;
import com.dalvinia.report.baseline2.BaselineReport2;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.report.testcase2.TestcaseReport2;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

/**
 * Exports the report of the one selected item (testcase report, baseline report of a load
 * configuration, or load test report of a result) through the report export dialog.
 */
public class ExportReportAction extends Action
{
    public ExportReportAction(NavigatorSelection selection)
    {
        setText(TextFactory.getText("Report...")); //$NON-NLS-1$
        _resource = null;
        // A selection of more than one item, or of none, leaves the action disabled.
        if (selection.getResources().size() == 1)
        {
            NavigatorResource resource = selection.getResources().iterator().next();
            if (resource.getTestcase() != null || resource.getLoadProfile() != null || resource.getLoadtestResult() != null)
                _resource = resource;
        }
        setEnabled(_resource != null);
    }


    @Override
    public void run()
    {
        // Must run only while the action is enabled, since createReport reads _resource, which is
        // null otherwise.
        new ReportExportDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), createReport()).open();
    }


    private CompoundReport createReport()
    {
        // Checked in this order, so a resource with a load test result gets a load test report
        // even when it also has a load profile or a testcase.
        if (_resource.getLoadtestResult() != null)
            return new LoadtestReport2(_resource.getLoadtestResult());
        if (_resource.getLoadProfile() != null)
            return new BaselineReport2(_resource.getLoadProfile());
        return new TestcaseReport2(_resource.getTestcase());
    }


    private NavigatorResource _resource;
}
