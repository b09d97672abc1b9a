/*
 * Task that, when run, asks the server monitor configuration manager for background operation,
 * passing itself as the requesting object.
 */
package com.dalvinia.plugin.wpicore;

import com.dalvinia.servers.ServerMonitorConfigurationManager;

/**
 * Keeps server monitoring active in the background from start, when the user's setting asks so.
 */
class ServerAgentBackgroundActivityEnabler implements Runnable
{
    public void run()
    {
        ServerMonitorConfigurationManager.INSTANCE.requestBackgroundOperation(this);
    }
}
