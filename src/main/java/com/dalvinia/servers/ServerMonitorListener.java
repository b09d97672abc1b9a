package com.dalvinia.servers;

/**
 * ServerMonitorListener.
 */
public interface ServerMonitorListener
{
}
