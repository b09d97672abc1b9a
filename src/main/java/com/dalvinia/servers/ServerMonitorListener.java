/*
 * Callbacks from ServerMonitorManager, which logs any runtime exception a listener throws and
 * carries on.
 */
package com.dalvinia.servers;

/**
 * Told when the live service the monitors report to changes, and when a monitor's metric set
 * definition changes.
 */
public interface ServerMonitorListener
{
    void activeServiceChanged(ServerMonitorManager manager);

    void sampleDefinitionChangeReceived(ServerMonitor monitor);
}
