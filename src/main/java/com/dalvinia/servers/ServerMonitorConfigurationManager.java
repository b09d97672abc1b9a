package com.dalvinia.servers;

/**
 * ServerMonitorConfigurationManager.
 */
public class ServerMonitorConfigurationManager
{
}
