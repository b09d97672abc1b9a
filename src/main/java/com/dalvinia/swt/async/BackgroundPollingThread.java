/*
 * Runs a polling task off the UI thread on its own scheduler and hands each result or failure back
 * to the workbench display thread. It repeats the task while the task asks for it. The task
 * supplies the value, the failure handler, the change callback from ChangeListener, and the
 * interval. The interval is read after every run, so returning zero or less stops the loop.
 */
package com.dalvinia.swt.async;

import com.dalvinia.util.modification_listeners.ChangeListener;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.ui.PlatformUI;

public abstract  class BackgroundPollingThread
{

    public interface Poll<T> extends ChangeListener<T>
    {
        public T pollValue() throws Exception;

        public void failed(Exception e);

        public int loopIntervalInSeconds();
    }

    public static <T> Future<T> runInBackground(final Poll<T> task)
    {
        // Each call gets a fresh one-thread scheduler, so shutting it down affects only this task.
        final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);

        // The returned Future completes after the first run only; later runs are scheduled
        // separately through the same service.
        return service.submit(new Callable<T>()
        {
            @Override
            public T call()
                throws Exception
            {
                try
                {
                    final T result = task.pollValue();
                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            task.changed(result);
                        }
                    });


                    return result;

                }
                catch (final Exception ex)
                {
                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            task.failed(ex);
                        }
                    });
                    return null;
                }
                finally
                {
                    // This runs after changed or failed has already been posted to the display
                    // thread.
                    int keep_looping = task.loopIntervalInSeconds();
                    if (keep_looping > 0)
                    {
                        service.schedule(this, keep_looping, TimeUnit.SECONDS);
                    }
                    else
                    {
                        service.shutdown();
                    }

                }
            }
        });

    }

}
