package com.dalvinia.agent.server;

/**
 * IServerMonitorAgent.
 */
public interface IServerMonitorAgent
{
}
