package com.dalvinia.servers;

/**
 * ServerMonitorManager.
 */
public class ServerMonitorManager
{
}
