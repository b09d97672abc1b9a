/*
 * Checks that CompactStepEditor.createEditor picks the matching compact editor for each kind of
 * single-action step, pairing the steps array with the editors array by index. Every step is
 * freshly built with no fields set, so each editor must accept empty values. Platform is mocked
 * statically for the whole loop. The shell is disposed in finally, which also disposes every
 * editor control made on it.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import com.dalvinia.plugin.wpicore.editors.browsertestcase.StepDisplayContext;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.ExecuteScriptAction;
import com.dalvinia.realbrowsers.model.actions.ExtractAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.ScriptedAction;
import com.dalvinia.realbrowsers.model.actions.SelectFrameAction;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

class CompactStepEditorTest
{
    @Test
    void eachStepTypeGetsItsEditorEvenWhenNewAndEmpty()
    {
        SteppedTestcase tc = new SteppedTestcase();
        // Order matters: each step here pairs with the editor class at the same index below, so a
        // new step type needs an entry at the same position in both arrays.
        Step[] steps = { new SingleActionStep(new GotoUrlAction()), new SingleActionStep(new ThinkAction()),
            new SingleActionStep(new ClickElementAction()), new SingleActionStep(new EnterTextAction()),
            new SingleActionStep(new SelectFrameAction()), new SingleActionStep(new VerifyAction()),
            new SingleActionStep(new ExecuteScriptAction()), new SingleActionStep(new ExtractAction()),
            new SingleActionStep(new ScriptedAction()) };
        // ExecuteScriptAction is paired with CompactInjectScriptEditor and ScriptedAction with
        // CompactExecuteScriptEditor. The pairing, not the names, is what the factory must
        // produce.
        Class<?>[] editors = { CompactGotoUrlEditor.class, CompactThinkEditor.class, CompactClickEditor.class,
            CompactTypeTextEditor.class, CompactSelectFrameEditor.class, CompactVerifyEditor.class,
            CompactInjectScriptEditor.class, CompactExtractEditor.class, CompactExecuteScriptEditor.class };
        Shell shell = new Shell(Display.getDefault());
        // outside the platform no bundle holds the icons: each is the missing-image placeholder
        try (MockedStatic<Platform> platform = Mockito.mockStatic(Platform.class))
        {
            // The context needs only the testcase; its first two arguments are left null.
            StepDisplayContext context = new StepDisplayContext(null, null, tc);
            for (int i = 0; i < steps.length; i++)
            {
                CompactStepEditor editor = CompactStepEditor.createEditor(shell, steps[i], context);
                assertEquals(editors[i], editor.getClass());
                assertTrue(editor.canEdit(steps[i]));
                // setValue on an empty step must leave the control live; nothing else about the
                // editor's state is checked.
                editor.setValue(steps[i]);
                assertFalse(editor.getControl().isDisposed());
            }

        }
        finally
        {
            shell.dispose();
        }
    }
}
