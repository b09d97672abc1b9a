/*
 * Callback for Timer, called on the timer's own thread.
 */
package com.webperfcenter.util;

/**
 * Told each time a {@link Timer}'s period elapses.
 */
public interface TimerListener
{
    void timeElapsed(Timer timer);
}
