/*
 * Daemon thread that, every interval, formats the time elapsed since the result's start and passes
 * it to AsyncUpdater.updateLabel, until shutdown, an interrupt, or disposal of the label ends the
 * loop.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.DateUtil;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import org.eclipse.swt.widgets.Label;

/**
 * Shows in a label the time elapsed since a load test result started, refreshed at a fixed
 * interval until shutdown.
 */
public class AsyncClockUpdater extends Thread
{
    public AsyncClockUpdater(LoadtestResult result, Label label, long interval_ms)
    {
        super("AsyncClockUpdater");
        setDaemon(true);
        _result = result;
        _label = label;
        _interval = interval_ms;
    }

    public void run()
    {
        AsyncUpdater updater = AsyncUpdater.getInstance();
        // _quit is volatile, so a shutdown call from another thread is seen here on the next
        // check.
        while (!_quit && !_label.isDisposed())
        {
            updater.updateLabel(_label, DateUtil.toDurationString(System.currentTimeMillis() - _result.getStartTime(), 0));
            try
            {
                sleep(_interval);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
    }

    public void shutdown()
    {
        _quit = true;
        // The interrupt wakes the thread from sleep at once instead of after up to one full
        // interval.
        interrupt();
    }

    private final LoadtestResult _result;
    private final Label _label;
    private final long _interval;
    private volatile boolean _quit;
}
