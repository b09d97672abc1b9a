/*
 * Adapts a monitored server's configuration to the log-listing view of its agent.
 */
package com.dalvinia.agent;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

/**
 * Reaches the agent of a monitored server.
 */
public class ServerMonitorAgent
{
    /** The agent of the configuration, asked for its logs with LOGS. */
    public static IServerMonitorAgent getMonitorAgent(RemoteAgentServerMonitorConfiguration config)
    {
        // Fetches the list anew on every getAvailableLogs call over the configuration's current
        // connection; a malformed line throws from LogFileDescription.parse.
        return () -> {
            List<LogFileDescription> logs = new ArrayList<LogFileDescription>();
            for (String line : config.getApplicationControl().callForLines("LOGS"))
                logs.add(LogFileDescription.parse(line));
            return logs;
        };
    }
}
