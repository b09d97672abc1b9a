/*
 * A single-configuration selection counts as missing when getConfiguration returns null.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;

abstract class SingleEngineAssignmentSelection extends AbstractEngineAssignmentSelection
{

    public abstract EngineConfiguration getConfiguration();

    @Override
    public boolean isMissing()
    {
        return getConfiguration() == null;
    }

    public boolean isDifferentFromActiveConfiguration()
    {
        final EngineConfiguration ec = getConfiguration();
        // A null configuration counts as disabled, so the result is true when getEnabled() is
        // true.
        final boolean config_enabled = ec != null && ec.isEnabled();

        return config_enabled != getEnabled();

    }

}
