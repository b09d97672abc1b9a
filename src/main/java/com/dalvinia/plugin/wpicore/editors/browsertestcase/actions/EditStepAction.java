/*
 * Opens the step configuration dialog for exactly one selected step and, when the user confirms,
 * replaces that step in the testcase with the dialog's edited step through ModifyStepsOperation.
 * The action is enabled only for a single step, and the static run throws for any other count, so
 * callers that bypass the action must check this themselves. An optional starting tab is passed to
 * the dialog.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.StepConfigurationDialog;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

/**
 * Use the StepConfigurationDialog to edit our current step.
 * 
 */
public class EditStepAction extends SteppedTestcaseSelectionListenerAction
{
    /**
     * Creates an action to edit the current step
     */
    public EditStepAction() {
        super(TextFactory.getText("Properties"));
        super.setToolTipText(TextFactory.getText("EditStepAction.tip"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("edit.gif"));
    }


    /**
     * Creates an action to edit the current step, and jump to a particular tab
     *
     * @param starting_tab
     */
    public EditStepAction(int starting_tab) {
        this();
        // Runs the no-argument constructor first for the text, tooltip and icon, then overrides
        // the default tab.
        _starting_tab = starting_tab;
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) { return false; }
        return getSteppedTestcaseSelection().getSteps().size() == 1;
    }

    @Override
    public void run() {
        run(getSteppedTestcaseSelection(), _starting_tab);
    }

    public static void run(BrowserTestcaseSelection selection, int starting_tab) {
        if (selection.getSteps().size() != 1) {
            throw new IllegalArgumentException("Wrong Number of Steps");
        }

        // Show us the Step Configuration Dialog.
        Step step = selection.getSteps().get(0);
        Repository repository = selection.getRepository();
        SteppedTestcase testcase = selection.getTestcase();
        StepConfigurationDialog dialog = new StepConfigurationDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), step, repository, testcase, starting_tab);
        int result = dialog.open();
        // Zero is the JFace OK return code; cancelling or closing the dialog leaves the testcase
        // untouched.
        if (result == 0) {
            Step new_step = dialog.getStep();
            ModifyStepsOperation.doNow(ModifyStepsOperation.replaceStep(selection, new_step));
        }
    }

    /**
     * Passed unchanged to the dialog; stays 0 when the no-argument constructor is used.
     */
    private int _starting_tab = 0;
}
