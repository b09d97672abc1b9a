/*
 * Button handler that removes each selected server configuration from the table's monitor manager
 * when pushed; it can operate only while the selection is non-empty.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Removes configurations when pushed.
 */
class ConfigurationRemover extends ServerSelectionHelper
{
    ConfigurationRemover(Button button, ServerTable table)
    {
        super(button, table);
    }

    @Override
    protected boolean canOperateOnSelection()
    {
        return !getSelection().isEmpty();
    }

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        ServerMonitorConfigurationManager mgr = _table.getMonitorManager();
        // Each selected element is cast to a configuration and removed through the manager one at
        // a time.
        for (Object cfg : getSelection().toArray())
            mgr.removeConfiguration((ServerMonitorConfiguration)cfg);
    }
}
