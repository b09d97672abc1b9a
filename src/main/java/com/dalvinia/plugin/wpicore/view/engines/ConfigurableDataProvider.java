/*
 * Supplies the engine table with every configuration from the configuration manager and checks
 * those that are enabled. It lets the user modify the view and remove engines.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.AsychronousShutdownException;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;

import org.eclipse.jface.viewers.CheckboxTableViewer;

/** The model for the table. */
class ConfigurableDataProvider
extends 
    LiveDataProvider
{
    /** {@inheritDoc} */
    void updateCheckedState(CheckboxTableViewer viewer)
    {
        viewer.setCheckedElements(getEnabledConfigurations());
    }
    
    /** {@inheritDoc} */
    public Object[] getElements()
    {
        return _config_manager.getConfigurations();
    }
    
    /** {@inheritDoc} */
    protected boolean allowViewModifications()
    {
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    protected LiveEngineListUpdater createEngineListUpdater(EngineTable table)
    {
        // Returns the configurable variant of the list updater, tied to this provider.
        return new ConfigurableEngineListUpdater(table, this);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean allowEngineRemoval()
    {
        return true;
    }
        
    /**
     * Removes the engines from this view. {@inheritDoc}
     */
    public void removeEngine(EnginesView view, EngineConfiguration[] engines)
    {
        // An AsychronousShutdownException for one engine is ignored, so the remaining engines are
        // still removed.
        for (EngineConfiguration config : engines)
        {
            try
            {
                EngineConfigurationManager.INSTANCE.removeConfiguration(config);
            }
            catch (AsychronousShutdownException ase)
            {
                /* Ignore */
            }
        }
    }    
}
