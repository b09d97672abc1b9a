/*
 * Collects one replay's outcome while it runs and is kept afterwards as a testcase's last replay:
 * stepCompleted records each finished step's duration and screenshot by StepID, addError collects
 * errors, and the getters answer per step. The maps are keyed by StepID, whose equality is its id
 * string, so lookups work with any copy of the id.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.StepID;

/** The outcome of one replay of a browser testcase: step durations, screenshots and errors. */
public class BrowserTestcaseReplay implements Serializable
{
    public BrowserTestcaseReplay(String browser)
    {
        _browser = browser;
        _start = System.currentTimeMillis();
    }

    /** When the replay started (ms since 1970). */
    public long getStartTime()
    {
        return _start;
    }

    public List<BrowserStepError> getErrors()
    {
        // The live list, not a copy: callers see later errors and can change it.
        return _errors;
    }

    public void addError(BrowserStepError error)
    {
        _errors.add(error);
    }

    /** The error of the step in this replay; null when it passed or did not run. */
    public BrowserStepError getError(StepID step)
    {
        for (BrowserStepError error : _errors)
            if (step.equals(error.getStep()))
                return error;
        return null;
    }

    public void stepCompleted(StepID step, long duration_ms, ScreenShot screenshot)
    {
        // A second call for the same step overwrites its duration; a null screenshot keeps any
        // earlier one.
        _durations.put(step, duration_ms);
        if (screenshot != null)
            _screenshots.put(step, screenshot);
    }

    /** The step's duration (ms) in this replay; null when it did not run. */
    public Long getDuration(StepID step)
    {
        return _durations.get(step);
    }

    public ScreenShot getScreenshot(StepID step)
    {
        return _screenshots.get(step);
    }

    @Override
    public String toString()
    {
        // An HTML paragraph; the step count is the number of distinct steps with a duration.
        return "<p>Replay in " + _browser + " at " + new java.util.Date(_start) + ": " + _durations.size() + " steps, " + _errors.size() + " errors</p>";
    }

    private static final long serialVersionUID = 1L;

    private final String _browser;
    private final long _start;
    private final List<BrowserStepError> _errors = new ArrayList<BrowserStepError>();
    private final Map<StepID, Long> _durations = new HashMap<StepID, Long>();
    private final Map<StepID, ScreenShot> _screenshots = new HashMap<StepID, ScreenShot>();
}
