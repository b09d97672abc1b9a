/*
 * Action that opens a TestResultsUploadDialog for load test results in a NavigatorSelection
 * supplied at construction.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.TestResultsUploadDialog;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

/**
 * Uploads the results of a loadtest to the portal.
 *
 */
public class UploadTestResultsAction extends Action {
    private NavigatorSelection _selection;
    
    public UploadTestResultsAction(NavigatorSelection selection) {
        _selection = selection;
        setText(TextFactory.getText("Upload_to_portal..."));
        // Enabled state is computed once, from the selection given here: true only for exactly one
        // selected load test result.
        setEnabled(_selection.getSelectedLoadtestResults().size() == 1);
    }

    @Override
    public void run() {
        // One dialog per selected result. Each dialog is given the first selected repository, so
        // the selection must contain at least one repository.
        for (LoadtestResult result : _selection.getSelectedLoadtestResults()) {
            TestResultsUploadDialog dlg = new TestResultsUploadDialog(
                PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                result, (Repository) _selection.getSelectedRepositories().iterator().next());
            dlg.open();
        }
    }
}
