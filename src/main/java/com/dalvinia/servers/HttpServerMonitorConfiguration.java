package com.dalvinia.servers;

/**
 * HttpServerMonitorConfiguration.
 */
public class HttpServerMonitorConfiguration extends ServerMonitorConfiguration
{
}
