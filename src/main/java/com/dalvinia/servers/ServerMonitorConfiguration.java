package com.dalvinia.servers;

/**
 * ServerMonitorConfiguration.
 */
public abstract class ServerMonitorConfiguration
{
}
