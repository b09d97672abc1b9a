/*
 * Bridges concurrent step progress to an IProgressMonitor. Every completed or failed step adds one
 * unit of work, and checkForCancellation polls the monitor. Failures are collected for
 * getFailures, so with a task of N units, N reported steps fill the bar.
 */
package com.dalvinia.jface.progress;

import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reports concurrent steps to a progress monitor: each finished step is one unit of work, a
 * cancel on the monitor cancels the steps, and failures are kept for getFailures.
 */
public class ConcurrentStepListenerToProgressMonitorAdapter implements ConcurrentStepProgressListener
{
    public ConcurrentStepListenerToProgressMonitorAdapter(IProgressMonitor monitor)
    {
        _monitor = monitor;
    }

    public void stepCompleted()
    {
        _monitor.worked(1);
    }

    /**
     * stepFailed and getFailures are synchronized because steps may report from several threads
     * and the ArrayList is not thread-safe.
     */
    public synchronized void stepFailed(Exception ex)
    {
        _failures.add(ex);
        _monitor.worked(1);
    }

    public void checkForCancellation() throws CancelledOperationException
    {
        if (_monitor.isCanceled())
            throw new CancelledOperationException("cancelled by the user");
    }

    /** @return the failures reported so far */
    public synchronized Collection<Exception> getFailures()
    {
        // A copy is returned, so later failures do not change a collection that was already handed
        // out.
        return Collections.unmodifiableList(new ArrayList<Exception>(_failures));
    }

    private final IProgressMonitor _monitor;
    private final Collection<Exception> _failures = new ArrayList<Exception>();
}
