/*
 * Inserts one new step into a stepped testcase at the current selection, using the same
 * ModifyStepsOperation.moveSteps path as paste. The new step is a click-element step, or a
 * go-to-URL step when nothing is selected. The action is enabled for a selection of zero or one
 * elements.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.swt.WPImageCache;

import java.util.Collections;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class InsertStepAction extends SteppedTestcaseSelectionListenerAction
{
    /**
     * Creates an action with no icon.
     */
    public InsertStepAction() {
        super(TextFactory.getText("InsertStepAction.tip"));
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) {
            return false;
        }
        // Unlike the copy, edit and paste actions, this one accepts an empty selection, so a step
        // can be added to an empty testcase.
        return selection instanceof BrowserTestcaseSelection && selection.size() <= 1;
    }
    
    @Override
    public ImageDescriptor getImageDescriptor() {
        return WPImageCache.getInstance().getImageDescriptor("add_button.gif");
    }

    @Override
    public void run() {
        run(getSteppedTestcaseSelection());
    }

    public static void run(BrowserTestcaseSelection browser_selection) {
        SingleActionStep step = new SingleActionStep(new ClickElementAction());
        if (browser_selection.size() == 0) {
            // Testcase is probably empty, no selection was made.
            step = new SingleActionStep(new GotoUrlAction());
        }
        // withSteps wraps the new step in a selection over the same testcase, which is then moved
        // relative to the current selection with the same 2 and false arguments that paste uses.
        ModifyStepsOperation.doNow(ModifyStepsOperation.moveSteps(TextFactory.getText("InsertStepAction.operation_name"), browser_selection.withSteps(Collections.singletonList(step)), browser_selection, 2, false));
    }
}
