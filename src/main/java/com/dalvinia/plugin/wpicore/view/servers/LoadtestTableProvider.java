package com.dalvinia.plugin.wpicore.view.servers;

/**
 * Subclass of the {@link LiveTableProvider} that lists the configurations
 * active in the monitor manager.
 */
class LoadtestTableProvider extends LiveTableProvider
{
    /**
     * Lists only the configurations active in the monitor manager, and the table is read-only.
     */
    @Override
    public Object[] getElements()
    {
        return _manager.getMonitorManager().getActiveConfigurations().toArray();
    }
    
    @Override
    public boolean isModifiable()
    {
        return false;
    }
}
