/*
 * Moves a running stepped replay to the single selected step, then asks RefreshManager to refresh
 * so the views show the new position.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.steps.Step;

import org.eclipse.jface.viewers.IStructuredSelection;

public class SetCurrentStepAction extends SteppedTestcaseSelectionListenerAction
{    
    public SetCurrentStepAction()
    {
        super(TextFactory.getText("Set_Playback_Position.operation_name"));
    }

    /**
     * The replay check compares testcases by identity, so only a replay of this very testcase
     * object enables the action.
     */
    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) {
            return false;
        }

        // Immediate feedback if: One step AND there is a replay AND it's the same testcase AND it's a stepped replay.
        return super.getSteppedTestcaseSelection().getSteps().size() == 1 && !Replayer.getInstance().isStopped() && Replayer.getInstance().getTestcase() == super.getSteppedTestcaseSelection().getTestcase() && Replayer.getInstance().getVirtualUser() instanceof SteppedBrowserVirtualUser;
    }
    
    @Override
    public void run() {
        // The cast and get(0) rely on the updateSelection checks: one step, a replay that is not
        // stopped, and a SteppedBrowserVirtualUser.
        SteppedBrowserVirtualUser vuser = ((SteppedBrowserVirtualUser)Replayer.getInstance().getVirtualUser());
        Step step = super.getSteppedTestcaseSelection().getSteps().get(0);
        vuser.setCurrentStep(step);
        RefreshManager.getInstance().refreshSoon();
    }
}
