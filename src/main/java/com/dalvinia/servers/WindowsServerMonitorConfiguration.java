/*
 * Holds the address of a Windows server to monitor. It reports the WINDOWS kind, stores itself as
 * "windows" plus the numeric address, and never yields a monitor, because connect always throws.
 */
package com.dalvinia.servers;

import java.net.InetAddress;

import com.dalvinia.monitoring.ISystemPerformanceMonitor;

/**
 * Monitors a Windows server through its own performance counters, which only a Windows client
 * can read.
 */
public class WindowsServerMonitorConfiguration extends ServerMonitorConfiguration
{
    public WindowsServerMonitorConfiguration(InetAddress address)
    {
        _address = address;
    }

    @Override
    public String getHost()
    {
        // InetAddress.getHostName may do a reverse name lookup when the address was made without a
        // name.
        return _address.getHostName();
    }

    @Override
    public ServerMonitorType getServerMonitorType()
    {
        return ServerMonitorType.WINDOWS;
    }

    @Override
    protected ISystemPerformanceMonitor connect() throws MonitorValidationException
    {
        throw new MonitorValidationException("Windows performance counters of " + getHost() + " can only be read from Windows", null);
    }

    @Override
    String toStoredLine()
    {
        // getHostAddress gives the literal IP, so the stored line carries no host name.
        return "windows " + _address.getHostAddress();
    }

    private final InetAddress _address;
}
