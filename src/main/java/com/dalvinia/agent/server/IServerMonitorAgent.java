/*
 * Lists the logs an agent holds, each naming its test and where it lies.
 */
package com.dalvinia.agent.server;

import java.io.IOException;
import java.util.Collection;

/**
 * A server monitoring agent's view of the logs it kept.
 */
public interface IServerMonitorAgent
{
    Collection<LogFileDescription> getAvailableLogs() throws IOException;
}
