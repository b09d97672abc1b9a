/*
 * Builds a three-step test case whose total duration is shown in a spinner, and selects the whole
 * test case in the several-steps editor. It then delivers a late Modify event from the spinner, as
 * GTK can do. The test checks that this event records no undoable operation and leaves both think
 * times unchanged. The workbench and the Platform statics are mocked for the duration of the try
 * block only.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.workbench.operation.UndoContextFactory;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;

class MultiplexedStepDisplayTest
{
    /**
     * Depth-first search that returns the first Spinner found in the control tree, or null when
     * there is none.
     */
    private static Spinner findSpinner(Control control)
    {
        if (control instanceof Spinner)
            return (Spinner)control;
        if (control instanceof Composite)
            for (Control child : ((Composite)control).getChildren())
            {
                Spinner found = findSpinner(child);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    void showingTheTotalOfTheWholeTestcaseRecordsNothingAndKeepsTheThinks()
    {
        SingleActionStep page = new SingleActionStep(new GotoUrlAction());
        // 430 ms plus the 2000 ms and 5000 ms thinks gives a total of 7430 ms.
        page.setDuration(430L); // measured: the total, 7.43 s, is shown cut to 7 s
        SingleActionStep think2 = new SingleActionStep(new ThinkAction());
        ((ThinkAction)think2.getAction()).setDuration(Duration.millisecondsToDuration(2000));
        SingleActionStep think5 = new SingleActionStep(new ThinkAction());
        ((ThinkAction)think5.getAction()).setDuration(Duration.millisecondsToDuration(5000));
        SteppedTestcase tc = new SteppedTestcase();
        tc.moveSteps(Arrays.asList(page, think2, think5), null, SteppedTestcase.INTO);
        IOperationHistory history = new DefaultOperationHistory();
        // Deep stubs let the chained getOperationSupport().getOperationHistory() call be stubbed
        // in one step, returning a real history the assertions can query.
        IWorkbench workbench = Mockito.mock(IWorkbench.class, Mockito.RETURNS_DEEP_STUBS);
        Mockito.when(workbench.getOperationSupport().getOperationHistory()).thenReturn(history);
        Shell shell = new Shell(Display.getDefault());
        // Without a display, AsyncUpdater could not run the updates the editor queues.
        AsyncUpdater.getInstance().setDisplay(Display.getDefault()); // as the plug-in does when it starts
        // outside the platform no bundle holds the icons: each is the missing-image placeholder
        try (MockedStatic<Platform> platform = Mockito.mockStatic(Platform.class);
             MockedStatic<PlatformUI> ui = Mockito.mockStatic(PlatformUI.class))
        {
            ui.when(PlatformUI::getWorkbench).thenReturn(workbench);
            // Created inside the static mocks so that PlatformUI.getWorkbench returns the stub
            // while the editor builds its controls.
            MultiplexedStepDisplay display = new MultiplexedStepDisplay(new StepDisplayContext(null, null, tc));
            display.createControl(shell);
            // nothing selected (as after an Undo): the several-steps editor shows the whole testcase
            display.setSelection(BrowserTestcaseSelection.createSteppedTestcaseSelection(Collections.emptyList(), null, tc, null));
            // GTK hands the shown number's change on after setSelection has returned when a key
            // press (Ctrl+Z in the step list) is being handled
            findSpinner(display.getControl()).notifyListeners(SWT.Modify, null);
            // Runs every queued UI event and async runnable until none remain, so any reaction to
            // the Modify event has happened before the assertions.
            while (Display.getDefault().readAndDispatch())
                ;
            // The spinner shows 7 s, not 7.43 s. If the late event were taken as a user edit of
            // the total, it would record an undoable operation and change the think durations.
            assertFalse(history.canUndo(UndoContextFactory.createTestcaseContext(tc, null)));
            assertEquals(2000, ((ThinkAction)tc.getChildSteps().get(1).getAction()).getDuration().toMilliSeconds());
            assertEquals(5000, ((ThinkAction)tc.getChildSteps().get(2).getAction()).getDuration().toMilliSeconds());
        }
        finally
        {
            shell.dispose();
        }
    }
}
