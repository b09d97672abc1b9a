/*
 * Wraps a SteppedTestcase so the step list can show it with its replay state: find builds step
 * facades, getNonStepErrors picks out the last replay's errors that belong to no step, and
 * getCurrentlyReplayingStep asks the virtual user replaying this testcase. It holds nothing beyond
 * the testcase, so any number of facades on one testcase are equal.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.steps.ToSteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

/** A browser testcase seen with the state of its last and current replays, as the step list shows it. */
public class BrowserTestcaseFacade implements ToSteppedTestcase
{
    public BrowserTestcaseFacade(SteppedTestcase testcase)
    {
        _testcase = testcase;
    }

    public SteppedTestcase toSteppedTestcase()
    {
        return _testcase;
    }

    public SteppedTestcase getReferenceTestcase()
    {
        return _testcase;
    }

    public Step toStep()
    {
        return _testcase.toStep();
    }

    public List<BrowserStepFacade> getChildSteps()
    {
        return find(_testcase.getChildSteps());
    }

    public BrowserStepFacade find(ToStep step)
    {
        // A new facade on every call, not cached; callers can still compare or hash them, since
        // facades on one step are equal.
        return new BrowserStepFacade(this, step.toStep());
    }

    public List<BrowserStepFacade> find(Collection<? extends ToStep> steps)
    {
        List<BrowserStepFacade> result = new ArrayList<BrowserStepFacade>();
        for (ToStep step : steps)
            result.add(find(step));
        return result;
    }

    /** The errors of the last replay that belong to no step. */
    public List<BrowserStepError> getNonStepErrors()
    {
        List<BrowserStepError> result = new ArrayList<BrowserStepError>();
        if (_testcase.getLastReplay() != null)
            for (BrowserStepError error : _testcase.getLastReplay().getErrors())
                if (error.getStep() == null || _testcase.getStep(error.getStep()) == null)
                    result.add(error);
        return result;
    }

    /** The step being replayed now; null when the testcase is not replaying. */
    public ToStep getCurrentlyReplayingStep()
    {
        SteppedBrowserVirtualUser user = SteppedBrowserVirtualUser.getReplaying(_testcase);
        Step step = user == null ? null : user.getCurrentStep();
        return step == null ? null : find(step);
    }

    @Override
    public boolean equals(Object o)
    {
        // Identity of the testcase, not equals, so two separate testcases stay apart; hashCode
        // uses the identity hash to match.
        return o instanceof BrowserTestcaseFacade && ((BrowserTestcaseFacade)o)._testcase == _testcase;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(_testcase);
    }

    private final SteppedTestcase _testcase;
}
