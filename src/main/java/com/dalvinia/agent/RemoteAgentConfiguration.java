/*
 * Gives what an upgrade needs to know about an agent: a name to show, a version to compare and the
 * connection that controls it.
 */
package com.dalvinia.agent;

import com.dalvinia.util.Version;

/**
 * A configured remote agent (a server monitoring agent) whose software can be upgraded.
 */
public interface RemoteAgentConfiguration
{
    String getDisplayName();

    /** The agent's version, or null when not connected. */
    Version getVersion();

    /** The agent's control connection. */
    IAgentApplication getApplicationControl();
}
