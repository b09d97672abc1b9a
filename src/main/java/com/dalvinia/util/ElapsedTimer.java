package com.dalvinia.util;

/**
 * A stopwatch: sums the time between start() and stop(), over several runs until reset().
 */
public class ElapsedTimer
{
    public synchronized void start()
    {
        if (_started < 0)
            _started = System.currentTimeMillis();
        _running = true;
    }

    public synchronized void stop()
    {
        if (_started >= 0)
        {
            _elapsed += System.currentTimeMillis() - _started;
            _started = -1;
        }
    }

    public synchronized void reset()
    {
        _elapsed = 0;
        _started = _started >= 0 ? System.currentTimeMillis() : -1;
        _running = _started >= 0;
    }

    /** Whether it was started since the last reset (a stopped timer still holds its run's time). */
    public synchronized boolean isRunning()
    {
        return _running;
    }

    /** The milliseconds counted so far, the current run included. */
    public synchronized long getElapsedTime()
    {
        return _elapsed + (_started >= 0 ? System.currentTimeMillis() - _started : 0);
    }

    private long _elapsed;
    private long _started = -1;
    private boolean _running;
}
