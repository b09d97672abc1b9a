/*
 * Pauses the replay thread for the configured think time, as a step that does nothing in the
 * browser.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.dalvinia.util.Duration;

/** Waits a think time, as a user reading the page. */
public class ThinkAction extends BrowserAction
{
    @Override
    public void play(BrowserDriver driver) throws Exception
    {
        // Blocks the calling thread; an interrupt ends the wait with InterruptedException, which
        // play passes on to its caller.
        Thread.sleep(_duration.toMilliSeconds());
    }

    public Duration getDuration()
    {
        return _duration;
    }

    public void setDuration(Duration duration)
    {
        _duration = duration;
    }

    private static final long serialVersionUID = 1L;

    /**
     * NO_DELAY by default, so a new step needs no duration set before it can play.
     */
    private Duration _duration = Duration.NO_DELAY;
}
