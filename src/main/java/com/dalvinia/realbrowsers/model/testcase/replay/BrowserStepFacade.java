/*
 * Pairs a step id with a testcase facade and resolves everything through the testcase on each
 * call: the step from the tree, duration, error and screenshot from the last replay, and replaying
 * state from the virtual user replaying the testcase. Because only the id is used for lookups, a
 * facade made before an edit keeps showing the step's current version.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import java.util.List;

import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.ToStep;

/**
 * A step of a browser testcase seen with its replays. It follows the step by id, so it shows the
 * testcase's current version of the step; two facades on one step are equal.
 */
public class BrowserStepFacade implements ToStep
{
    /**
     * Package-private: facades are made by BrowserTestcaseFacade.find; the step given is kept only
     * as a fallback.
     */
    BrowserStepFacade(BrowserTestcaseFacade testcase, Step step)
    {
        _testcase = testcase;
        _step = step;
        _id = step.toStepID();
    }

    public BrowserTestcaseFacade getTestcase()
    {
        return _testcase;
    }

    public Step toStep()
    {
        // Falls back to the step captured at creation once the step has left the testcase, so a
        // facade on a removed step still answers.
        Step current = _testcase.toSteppedTestcase().getStep(_id);
        return current != null ? current : _step;
    }

    /** False when the step is no longer in the testcase. */
    public boolean exists()
    {
        return _testcase.toSteppedTestcase().getStep(_id) != null;
    }

    public List<BrowserStepFacade> getChildSteps()
    {
        return _testcase.find(toStep().getChildSteps());
    }

    public BrowserAction getBrowserAction()
    {
        return toStep().getAction();
    }

    public boolean isBreakpoint()
    {
        return toStep().isBreakpoint();
    }

    /** The step's duration (ms) in the last replay, else as recorded; null when unknown. */
    public Long getDuration()
    {
        BrowserTestcaseReplay replay = _testcase.toSteppedTestcase().getLastReplay();
        // The last replay's duration wins; for example 1200 ms there beats a recorded 900 ms, and
        // a step the replay did not run shows 900.
        Long duration = replay == null ? null : replay.getDuration(_id);
        return duration != null ? duration : toStep().getDuration();
    }

    public BrowserStepError getErrorForLastExecution()
    {
        BrowserTestcaseReplay replay = _testcase.toSteppedTestcase().getLastReplay();
        return replay == null ? null : replay.getError(_id);
    }

    public ScreenShot getLastScreenshot()
    {
        BrowserTestcaseReplay replay = _testcase.toSteppedTestcase().getLastReplay();
        return replay == null ? null : replay.getScreenshot(_id);
    }

    /** True while a replay of the testcase is at this step. */
    public boolean isReplaying()
    {
        SteppedBrowserVirtualUser user = SteppedBrowserVirtualUser.getReplaying(_testcase.toSteppedTestcase());
        return user != null && user.getCurrentStep() != null && user.getCurrentStep().toStepID().equals(_id);
    }

    @Override
    public boolean equals(Object o)
    {
        // Testcase facades compare by the identity of their testcase; hashCode uses the id alone,
        // which equal facades share.
        return o instanceof BrowserStepFacade && ((BrowserStepFacade)o)._id.equals(_id) && ((BrowserStepFacade)o)._testcase.equals(_testcase);
    }

    @Override
    public int hashCode()
    {
        return _id.hashCode();
    }

    @Override
    public String toString()
    {
        return toStep().getDescription();
    }

    private final BrowserTestcaseFacade _testcase;
    private final Step _step;
    private final StepID _id;
}
