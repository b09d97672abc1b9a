/*
 * Flips the breakpoint flag on the selected steps of a stepped testcase as a single
 * ModifyStepsOperation. The action needs at least one selected element. Each step is copied, and
 * the copy gets the opposite of that step's own flag, so in a mixed selection each step toggles on
 * its own rather than all being set the same way.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.modification_listeners.Modification;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class ToggleBreakpointAction extends SteppedTestcaseSelectionListenerAction {

    public ToggleBreakpointAction() {
        super(TextFactory.getText("Toggle_Breakpoint.operation_name"));
    }
    
    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        // Enabled for a BrowserTestcaseSelection accepted by the base check and holding at least one element.
        return super.updateSelection(selection) && selection instanceof BrowserTestcaseSelection && selection.size() >= 1;
    }
    
    @Override
    public ImageDescriptor getImageDescriptor() {
        return WPImageCache.getInstance().getImageDescriptor(16, "pause.png");
    }

    @Override
    public void run() {
        // The Modification returns a new step and leaves the original unchanged; the operation
        // takes the same localized name as the action's label.
        ModifyStepsOperation.doNow(ModifyStepsOperation.modifySteps(TextFactory.getText("Toggle_Breakpoint.operation_name"), super.getSteppedTestcaseSelection(), new Modification<Step>() {
            @Override
            public Step modify(Step step) {
                Step new_step = step.copy();
                new_step.setBreakpoint(!step.isBreakpoint());
                return new_step;
            }
        }));
    }
}
