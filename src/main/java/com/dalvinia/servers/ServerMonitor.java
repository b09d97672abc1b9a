package com.dalvinia.servers;

/**
 * ServerMonitor.
 */
public class ServerMonitor
{
}
