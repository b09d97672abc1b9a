/*
 * Samples one server's counters on a daemon thread of its own while a live service is set.
 * setService stops any earlier thread, registers the host with the test's definition under the
 * lock to get a metric set, and starts run. run fills one row per period with the elapsed time and
 * each basic counter the set defines, then publishes it. The first failed counter read records the
 * error and disables the configuration, which stops this monitor and notifies listeners.
 */
package com.dalvinia.servers;

import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.webperfcenter.util.Debug;

/**
 * Reads one server's counters every sample period while a live service (a running load test)
 * is active, publishing them to the server's metric set of the test; a server whose counters can't
 * be read is disabled.
 */
public class ServerMonitor
{
    ServerMonitor(ServerMonitorConfiguration config, ISystemPerformanceMonitor source)
    {
        _config = config;
        _source = source;
    }

    public ServerMonitorConfiguration getConfiguration()
    {
        return _config;
    }

    /** Held while the definitions are changed, so readers see one definition set. */
    public Object getModelModificationLock()
    {
        return _lock;
    }

    /** The server's metric set in the active test, or null. */
    public ServerMetricDefinition getCurrentDefinitions()
    {
        synchronized (_lock)
        {
            return _definitions;
        }
    }

    /** The last counter failure, or null. */
    public String getLastError()
    {
        return _last_error;
    }

    /** Starts publishing to the service, or stops when it is null. */
    void setService(LiveMetricService service, long period_ms)
    {
        // The earlier thread is interrupted before a new one is started or before returning for
        // null.
        stop();
        if (service == null)
            return;
        synchronized (_lock)
        {
            // The returned metric set is what run reads on every loop through
            // getCurrentDefinitions.
            _definitions = service.getTest().getDefinition().addServer(_config.getHost());
            _definitions.setServerMonitorType(_config.getServerMonitorType());
        }
        Thread thread = new Thread(() -> run(service, period_ms), "Server monitor " + _config.getHost());
        thread.setDaemon(true);
        // this guards _thread and is separate from _lock, which guards _definitions.
        synchronized (this)
        {
            _thread = thread;
        }
        thread.start();
    }

    void stop()
    {
        Thread thread;
        synchronized (this)
        {
            thread = _thread;
            _thread = null;
        }
        // The thread ends at its next sleep, which throws InterruptedException, or at its next
        // loop check.
        if (thread != null)
            thread.interrupt();
    }

    private void run(LiveMetricService service, long period_ms)
    {
        long start = service.getTest().getStartTime();
        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                ServerMetricDefinition def = getCurrentDefinitions();
                long now = System.currentTimeMillis();
                // There is one slot per definition in the set; slots for counters the set lacks
                // stay null.
                Object[] values = new Object[def.getNumberDefinitions()];
                // For example, a start of 1000 ms and a now of 4500 ms give an elapsed time of
                // 3500.
                values[def.findDefinitionIndex(com.dalvinia.datamodel.metrics.PredefinedMetricDefinition.ELAPSED_TIME)] = now - start;
                for (PredefinedCounterDescriptor counter : PredefinedCounterDescriptor.BASIC_COUNTERS)
                {
                    try
                    {
                        int index = def.findDefinitionIndex(counter.getMetric());
                        // A counter the set does not define is never read.
                        if (index >= 0)
                            values[index] = _source.getCounter(counter);
                        // Cleared after each successful read, so it holds only an error that
                        // stopped the monitor.
                        _last_error = null;
                    }
                    catch (PerformanceMonitorException e)
                    {
                        // a server that stops answering is no longer monitored (the listeners hear it)
                        _last_error = e.getMessage();
                        Debug.log.out("ServerMonitor - " + _config.getHost() + " stopped answering: " + e.getMessage());
                        // disable calls stop, which interrupts this same thread; the return ends
                        // it without another sample.
                        _config.disable();
                        return;
                    }
                }
                // a sample's time is the time elapsed in the test, as the charts show it
                service.publish(def.getSetId(), new Sample(now - start, values));
                // The sleep starts after the reads and the publish, so the real interval is the
                // period plus the reading time.
                Thread.sleep(period_ms);
            }
        }
        catch (InterruptedException e)
        {
            Debug.log.out("ServerMonitor - stopped: " + _config.getHost());
        }
    }

    private final ServerMonitorConfiguration _config;
    private final ISystemPerformanceMonitor _source;
    private final Object _lock = new Object();
    private ServerMetricDefinition _definitions;
    private volatile String _last_error;
    /**
     * Guarded by this.
     */
    private Thread _thread;
}
