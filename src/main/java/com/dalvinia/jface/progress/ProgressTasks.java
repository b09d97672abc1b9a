/*
 * Blocks on a Future while an IRunnableContext shows progress. If the task is still running, a
 * forked runnable polls it until it is done or the user cancels. A final get then reads the result
 * or the failure.
 */
package com.dalvinia.jface.progress;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Waits for background work while a dialog or wizard shows a progress bar.
 */
public class ProgressTasks
{
    /**
     * Shows an indeterminate progress bar in context until task completes, and returns its
     * result. A cancel by the user cancels the task and throws InterruptedException.
     *
     * @throws ExecutionException when the task failed
     */
    public static <T> T waitWithProgressBar(IRunnableContext context, final Future<T> task, final String name, boolean cancelable)
        throws InterruptedException, ExecutionException
    {
        // A task that has already finished skips the progress display entirely.
        if (!task.isDone())
        {
            try
            {
                // fork true runs the polling off the UI thread, so the context can keep the UI
                // responsive while it waits.
                context.run(true, cancelable, new IRunnableWithProgress()
                {
                    public void run(IProgressMonitor monitor) throws InterruptedException
                    {
                        monitor.beginTask(name, IProgressMonitor.UNKNOWN);
                        try
                        {
                            while (!task.isDone())
                            {
                                if (monitor.isCanceled())
                                {
                                    // The task is cancelled with interrupt, and the thrown
                                    // InterruptedException is then rethrown by context.run to the
                                    // caller.
                                    task.cancel(true);
                                    throw new InterruptedException();
                                }
                                try
                                {
                                    // Each get waits at most POLL_MS. A task failure is ignored
                                    // here, because isDone is then true and the loop ends.
                                    task.get(POLL_MS, TimeUnit.MILLISECONDS);
                                }
                                catch (TimeoutException | ExecutionException e)
                                {
                                    // keep polling until done; failures surface from get below
                                }
                            }
                        }
                        finally
                        {
                            monitor.done();
                        }
                    }
                });
            }
            catch (InvocationTargetException e)
            {
                // Only failures of the polling runnable arrive here. They are rewrapped so that
                // callers deal with a single exception type.
                throw new ExecutionException(e.getCause());
            }
        }
        // The task is done by now, so this returns at once, or throws ExecutionException if the
        // task failed.
        return task.get();
    }

    private static final long POLL_MS = 100;
}
