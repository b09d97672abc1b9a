package com.dalvinia.servers;

/**
 * ServerMonitorConfigurationListener.
 */
public interface ServerMonitorConfigurationListener
{
}
