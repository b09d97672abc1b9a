package com.dalvinia.agent;

/**
 * ServerMonitorAgent.
 */
public class ServerMonitorAgent
{
}
