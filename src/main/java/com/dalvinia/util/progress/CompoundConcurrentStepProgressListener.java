/*
 * Fans progress events out to listeners that can be added at any time, calling them in the order
 * they were added.
 */
package com.dalvinia.util.progress;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each event on to all its listeners; the work is cancelled when any of them cancels it.
 */
public class CompoundConcurrentStepProgressListener implements ConcurrentStepProgressListener
{
    public void addListener(ConcurrentStepProgressListener listener)
    {
        // Duplicates are not filtered, so a listener added twice hears each event twice.
        _listeners.add(listener);
    }

    public void checkForCancellation() throws CancelledOperationException
    {
        // The first listener that throws stops the loop, so later listeners are not asked.
        for (ConcurrentStepProgressListener listener : _listeners)
            listener.checkForCancellation();
    }

    public void stepCompleted()
    {
        for (ConcurrentStepProgressListener listener : _listeners)
            listener.stepCompleted();
    }

    public void stepFailed(Exception ex)
    {
        for (ConcurrentStepProgressListener listener : _listeners)
            listener.stepFailed(ex);
    }

    /**
     * Copy-on-write lets listeners be added while another thread is iterating; each loop sees a
     * snapshot of the list.
     */
    private final CopyOnWriteArrayList<ConcurrentStepProgressListener> _listeners = new CopyOnWriteArrayList<ConcurrentStepProgressListener>();
}
