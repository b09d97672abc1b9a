/*
 * Base for a monitored server: subclasses supply the host, type, stored line and connect, while
 * enable and disable here manage the ServerMonitor. enable connects, proves the source by reading
 * processor utilization, installs a new monitor and tells the manager, which notifies listeners
 * and saves the list. disable removes the monitor under the lock, stops it outside the lock and
 * notifies in the same way. A new monitor publishes nothing until setService is called on it.
 */
package com.dalvinia.servers;

import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;

/**
 * A server to monitor. While enabled it has a monitor reading the server's counters.
 */
public abstract class ServerMonitorConfiguration
{
    public abstract String getHost();

    public abstract ServerMonitorType getServerMonitorType();

    /** Connects to the server's counters. */
    protected abstract ISystemPerformanceMonitor connect() throws MonitorValidationException;

    /** Connects and checks a counter can be read. */
    public void enable() throws MonitorValidationException
    {
        // Enabling a configuration that is already enabled does nothing and does not reconnect.
        if (isEnabled())
            return;
        ISystemPerformanceMonitor source = connect();
        try
        {
            // The value is discarded; only a failure matters here.
            source.getCounter(PredefinedCounterDescriptor.PROCESSOR_UTILIZATION);
        }
        catch (PerformanceMonitorException e)
        {
            throw new MonitorValidationException(e.getMessage(), e);
        }
        ServerMonitor monitor = new ServerMonitor(this, source);
        synchronized (this)
        {
            _monitor = monitor;
        }
        ServerMonitorConfigurationManager.INSTANCE.monitorStateChanged(this);
    }

    public void disable()
    {
        ServerMonitor monitor;
        synchronized (this)
        {
            monitor = _monitor;
            _monitor = null;
        }
        // Disabling a configuration that is not enabled sends no event and saves nothing.
        if (monitor == null)
            return;
        monitor.stop();
        ServerMonitorConfigurationManager.INSTANCE.monitorStateChanged(this);
    }

    public synchronized boolean isEnabled()
    {
        return _monitor != null;
    }

    /** The monitor while enabled, else null. */
    public synchronized ServerMonitor getMonitor()
    {
        return _monitor;
    }

    /** Whether the monitor offers the advanced counters. */
    public boolean isAdvancedCapable()
    {
        // Subclasses that return true also act on setAdvancedMode; here that call is ignored.
        return false;
    }

    public void setAdvancedMode(boolean advanced)
    {
    }

    /** The line the configuration is saved as. */
    abstract String toStoredLine();

    @Override
    public String toString()
    {
        return getHost();
    }

    private ServerMonitor _monitor;
}
