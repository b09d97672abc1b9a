/*
 * Configuration for the machine the program runs on, which reads its counters through a
 * LinuxPerformanceMonitor and is saved as the single word "local".
 */
package com.dalvinia.servers;

import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.LinuxPerformanceMonitor;

/**
 * Monitors the machine this program runs on.
 */
public class LocalServerMonitorConfiguration extends ServerMonitorConfiguration
{
    @Override
    public String getHost()
    {
        return "localhost";
    }

    @Override
    public ServerMonitorType getServerMonitorType()
    {
        return ServerMonitorType.LOCAL;
    }

    @Override
    protected ISystemPerformanceMonitor connect()
    {
        // Every connect builds a new monitor.
        return new LinuxPerformanceMonitor();
    }

    @Override
    String toStoredLine()
    {
        return "local";
    }
}
