package com.dalvinia.plugin.wpicore.editors.loadtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.plugin.wpicore.performance.FailureRateGoalEditor;

/**
 * Rules of the load test configuration editor: which validation messages block the Start button,
 * the optional user-count spinner's "0 means default", and the failure-rate goal in percent.
 */
class LoadtestConfigRulesTest
{
    @Test
    void onlyPlainWarningsBlockTheStartButton()
    {
        StatusMessage blocking = StatusMessage.createWarning("too few users");
        assertTrue(blocking.isWarning());
        assertFalse(blocking.enableTestStartButton());

        StatusMessage bypassable = StatusMessage.createBypassableWarningWithHelp("mixed", null, "help_id");
        assertTrue(bypassable.isWarning());
        assertTrue(bypassable.enableTestStartButton());
        assertEquals("help_id", bypassable.getHelpFile());

        StatusMessage info = StatusMessage.createInfo("user limit", null);
        assertFalse(info.isWarning());
        assertTrue(info.enableTestStartButton());
    }

    @Test
    void widgetsRoundTripTheirValues()
    {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try
        {
            OptionalSpinner spinner = OptionalSpinner.embed(shell, "Unlimited", "At most", 0);
            spinner.getSpinner().setMaximum(9999);
            assertEquals(0, spinner.getSelection());
            spinner.setSelection(250);
            assertEquals(250, spinner.getSelection());
            assertTrue(spinner.getSpinner().getEnabled());
            spinner.setSelection(0);
            assertEquals(0, spinner.getSelection());
            assertFalse(spinner.getSpinner().getEnabled());

            FailureRateGoalEditor goal_editor = new FailureRateGoalEditor(shell, "Goal", "Enable");
            assertTrue(goal_editor.getFailureRateGoal().isNoOp());
            goal_editor.setFailureRateGoal(new FailureRateGoal(0.025));
            assertEquals(0.025, goal_editor.getFailureRateGoal().getMaxRate(), 1e-9);
            goal_editor.setFailureRateGoal(FailureRateGoal.createNoOp());
            assertTrue(goal_editor.getFailureRateGoal().isNoOp());
        }
        finally
        {
            shell.dispose();
        }
    }
}
