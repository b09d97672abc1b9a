/*
 * Carries a replay failure as a PlaybackError, together with the failing step's id, the page HTML,
 * a screenshot and the replay it happened in.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.webperfcenter.trainer.model.PlaybackError;

/** A step that failed in the browser, with the page's HTML and a screenshot taken then. */
public class BrowserStepError extends PlaybackError
{
    /** A step of null: an error of the replay outside any step. Its time is counted from the replay's start. */
    public BrowserStepError(StepID step, String description, String html, byte[] screenshot, BrowserTestcaseReplay replay)
    {
        // The time passed up is milliseconds since the replay started, e.g. a failure at 1500000
        // with a start of 1200000 gives 300000; with no replay it is the raw current time. The
        // remaining arguments are fixed: -1, three nulls and false.
        super(description, html, System.currentTimeMillis() - (replay == null ? 0 : replay.getStartTime()), -1, null, null, null, false);
        _step = step;
        _html = html;
        _screenshot = screenshot;
        _replay = replay;
    }

    public StepID getStep()
    {
        return _step;
    }

    /** The page's HTML when the step failed; "" when unknown. */
    public String getHTML()
    {
        // Null is turned into "" here so callers need no null check.
        return _html == null ? "" : _html;
    }

    /** PNG bytes; null when none was taken. */
    public byte[] getScreenshot()
    {
        return _screenshot;
    }

    public BrowserTestcaseReplay getReplay()
    {
        return _replay;
    }

    private static final long serialVersionUID = 1L;

    private final StepID _step;
    private final String _html;
    /**
     * The array is kept as given, so later changes to it show through getScreenshot.
     */
    private final byte[] _screenshot;
    private final BrowserTestcaseReplay _replay;
}
