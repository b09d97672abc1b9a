package com.dalvinia.servers;

/**
 * WindowsServerMonitorConfiguration.
 */
public class WindowsServerMonitorConfiguration extends ServerMonitorConfiguration
{
}
