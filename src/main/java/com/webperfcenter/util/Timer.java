/*
 * Daemon thread that calls its listener after every period until stopTimer is called. Each period
 * is a sleep that starts after the previous callback returns, so the time between calls is the
 * period plus the callback's own run time.
 */
package com.webperfcenter.util;

/**
 * A daemon thread that tells its listener each time the period elapses, until stopped.
 */
public class Timer extends Thread
{
    public Timer(long period_ms)
    {
        super("Timer");
        // As a daemon, the timer doesn't keep the JVM running.
        setDaemon(true);
        _period_ms = period_ms;
    }

    public void setListener(TimerListener listener)
    {
        _listener = listener;
    }

    /**
     * Stops the timer; the listener is not told again.
     */
    public void stopTimer()
    {
        // The flag is cleared before the interrupt, so whether the thread is sleeping or between
        // steps, the loop sees that it should end.
        _running = false;
        interrupt();
    }

    @Override
    public void run()
    {
        while (_running)
        {
            try
            {
                Thread.sleep(_period_ms);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the thread whatever _running holds.
                break;
            }
            // Reading the volatile field once makes the null check and the call use the same
            // listener.
            TimerListener listener = _listener;
            // Checking again after the sleep keeps a stop that comes just after waking from
            // producing one more call.
            if (_running && listener != null)
                listener.timeElapsed(this);
        }
    }

    private final long _period_ms;
    private volatile TimerListener _listener;
    private volatile boolean _running = true;
}
