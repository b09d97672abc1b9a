/*
 * Runs subclass work on one daemon thread that waits on its own monitor. haveWorkToDo is always
 * called while holding that monitor, and doWork always runs outside it.
 */
package com.dalvinia.util;

import com.dalvinia.util.threads.ThreadUtils;
import com.webperfcenter.util.Debug;

/**
 * A daemon thread that sleeps until told of new work ({@link #receivedWork}), then calls
 * {@link #doWork} as long as {@link #haveWorkToDo} says there is some. A failing piece of work is
 * logged and the thread goes on.
 */
public abstract class WorkerThread extends Thread
{
    protected WorkerThread()
    {
        super(ThreadUtils.getWpiUtilsGroup(), "WorkerThread");
        // Replaces the name given to the superclass with the subclass's simple name.
        setName(getClass().getSimpleName());
        // Set in the constructor because the daemon flag must be set before the thread starts.
        setDaemon(true);
    }

    public abstract boolean haveWorkToDo();

    public abstract void doWork();

    /** Wakes the thread to look for work. */
    public synchronized void receivedWork()
    {
        notifyAll();
    }

    @Override
    public void run()
    {
        while (!isInterrupted())
        {
            synchronized (this)
            {
                try
                {
                    // The loop checks again after every wake-up, so a notify with nothing to do,
                    // or a spurious wake-up, just goes back to waiting.
                    while (!haveWorkToDo())
                        wait();
                }
                catch (InterruptedException e)
                {
                    // wait clears the interrupted flag when it throws, so the outer loop test
                    // would not see it; returning here is what ends the thread.
                    return;
                }
            }
            try
            {
                // Called outside the lock, so threads calling receivedWork are not blocked while
                // work runs.
                doWork();
            }
            catch (RuntimeException e)
            {
                // Only runtime exceptions are caught here; an Error thrown by doWork ends the
                // thread.
                Debug.log.out(getName() + " - work failed", e);
            }
        }
    }

}
