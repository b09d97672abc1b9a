/*
 * Callbacks from ServerMonitorConfigurationManager; enabling, disabling and agent upgrades all
 * arrive as state changes, each followed by a save.
 */
package com.dalvinia.servers;

/**
 * Told when server monitor configurations are added, removed, enabled or disabled.
 */
public interface ServerMonitorConfigurationListener
{
    void configurationAdded(ServerMonitorConfiguration config);

    void configurationRemoved(ServerMonitorConfiguration config);

    void configurationStateChanged(ServerMonitorConfiguration config);
}
