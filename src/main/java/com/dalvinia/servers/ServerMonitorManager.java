/*
 * Links the enabled configurations to the live service. setActiveService hands the service, or
 * null, to every enabled configuration's monitor, which stops its earlier thread and, for a
 * service, starts sampling. It records which configurations are active and notifies listeners,
 * logging each listener's failure so the others still hear.
 */
package com.dalvinia.servers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.webperfcenter.util.Debug;

/**
 * Runs the monitors of the enabled configurations for the active live service (the running load
 * test).
 */
public class ServerMonitorManager
{
    ServerMonitorManager(ServerMonitorConfigurationManager configs)
    {
        _configs = configs;
    }

    /** The live service the monitors report to, or the idle service when no test runs. */
    public LiveMetricService getActiveService()
    {
        LiveMetricService service = _service;
        // Callers never get null.
        return service != null ? service : LiveMetricService.getIdleInstance();
    }

    /** Starts the enabled monitors for the service; null stops them. */
    public void setActiveService(LiveMetricService service)
    {
        _service = service;
        // The list is rebuilt in configuration order. For example, with A disabled and B and C
        // enabled, B has index 0 and C has index 1.
        _active.clear();
        for (ServerMonitorConfiguration config : _configs.getConfigurations())
        {
            ServerMonitor monitor = config.getMonitor();
            // A disabled configuration is skipped and never becomes active.
            if (monitor == null)
                continue;
            monitor.setService(service, SAMPLE_PERIOD_MS);
            if (service != null)
            {
                _active.add(config);
                // Each started monitor gets its own definition event before the single service
                // event.
                fire(l -> l.sampleDefinitionChangeReceived(monitor));
            }
        }
        fire(l -> l.activeServiceChanged(this));
    }

    /** The configurations monitored in the active service. */
    public List<ServerMonitorConfiguration> getActiveConfigurations()
    {
        return new ArrayList<ServerMonitorConfiguration>(_active);
    }

    /** The configuration's place among the active ones, or -1. */
    public int lookupActiveHostIndexFor(ServerMonitorConfiguration config)
    {
        // Returns -1 when the configuration is not active or no service is set.
        return _active.indexOf(config);
    }

    public void addListener(ServerMonitorListener listener)
    {
        _listeners.add(listener);
    }

    public void removeListener(ServerMonitorListener listener)
    {
        _listeners.remove(listener);
    }

    private void fire(java.util.function.Consumer<ServerMonitorListener> event)
    {
        for (ServerMonitorListener l : _listeners)
        {
            try
            {
                event.accept(l);
            }
            catch (RuntimeException e)
            {
                Debug.log.out("ServerMonitorManager - listener failed", e);
            }
        }
    }

    /**
     * Every monitor samples once per second.
     */
    static final long SAMPLE_PERIOD_MS = 1000;
    private final ServerMonitorConfigurationManager _configs;
    private final List<ServerMonitorListener> _listeners = new CopyOnWriteArrayList<ServerMonitorListener>();
    private final List<ServerMonitorConfiguration> _active = new CopyOnWriteArrayList<ServerMonitorConfiguration>();
    private volatile LiveMetricService _service;
}
