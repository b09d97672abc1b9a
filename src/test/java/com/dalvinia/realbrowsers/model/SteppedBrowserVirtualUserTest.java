/*
 * Checks SteppedBrowserVirtualUser's replay loop without a real browser. A HostBrowserDriver
 * subclass records back and forward calls, and a verify step that always fails sits between them.
 * The first run shows that the replay stops at the failure and keeps its error and timings. A
 * second run with the failing step told not to fail the replay shows that the following step runs.
 */
package com.dalvinia.realbrowsers.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.realbrowsers.driver.HostBrowserDriver;
import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ForwardAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparison;
import com.dalvinia.realbrowsers.model.conditions.comparison.ComparisonCondition;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

class SteppedBrowserVirtualUserTest
{
    @Test
    void replayPlaysStepsUntilOneFails()
    {
        List<String> played = new ArrayList<String>();
        // Only back, forward and getPageSource are overridden. The calls are recorded instead of
        // driving a browser, and the fixed HTML lets the test check what the error stores.
        BrowserDriver driver = new HostBrowserDriver("test", null)
        {
            @Override public void back() { played.add("back"); }
            @Override public void forward() { played.add("forward"); }
            @Override public String getPageSource() { return "<html/>"; }
        };
        SingleActionStep back = new SingleActionStep(new BackAction());
        VerifyAction verify = new VerifyAction();
        // "a" never equals "b", so this verify step always fails.
        verify.setCondition(new ComparisonCondition(BinaryComparison.EQUALS,
            new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "a"),
            new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "b")));
        SingleActionStep check = new SingleActionStep(verify);
        SingleActionStep forward = new SingleActionStep(new ForwardAction());
        SteppedTestcase tc = new SteppedTestcase();
        tc.moveSteps(Arrays.asList(back, check, forward), null, SteppedTestcase.INTO);

        BrowserTestcaseReplay replay = new SteppedBrowserVirtualUser(tc, null, driver, "test").run();
        // Forward is missing because the replay stopped at the failed check.
        assertEquals(Arrays.asList("back"), played);
        assertSame(replay, tc.getLastReplay());
        assertEquals(1, replay.getErrors().size());
        // The error keeps the page source the driver returned when the step failed.
        assertEquals("<html/>", replay.getError(check.toStepID()).getHTML());
        assertNotNull(replay.getDuration(back.toStepID()));
        // The unplayed step has no duration, while the played back step has one.
        assertNull(replay.getDuration(forward.toStepID()));
        assertFalse(tc.lastReplayIsSuccessful());

        // a step told not to fail the replay lets it go on
        check.setFailOnLocatorError(false);
        // The list is cleared so that the second run, on the same testcase and driver, is counted
        // on its own.
        played.clear();
        new SteppedBrowserVirtualUser(tc, null, driver, "test").run();
        assertEquals(Arrays.asList("back", "forward"), played);
    }
}
