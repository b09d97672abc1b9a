package com.dalvinia.servers;

/**
 * RemoteAgentServerMonitorConfiguration.
 */
public class RemoteAgentServerMonitorConfiguration extends ServerMonitorConfiguration
{
}
