/*
 * Gives every EngineActivationListener method an empty body, so a listener can extend this class
 * and override only the events it cares about. Any method added to the interface needs a matching
 * empty body here, or the subclasses stop compiling.
 */
package com.webperfcenter.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

/**
 * An {@link EngineActivationListener} that ignores every event.
 */
public class EngineActivationListenerAdapter implements EngineActivationListener
{
    public void engineConfigurationAdded(EngineConfiguration config)
    {
    }

    public void engineConfigurationRemoved(EngineConfiguration config)
    {
    }

    public void engineActivationStateChanged(EngineConfiguration config)
    {
    }

    public void engineAutoActivationFailed(EngineConfiguration config, Exception e)
    {
    }

    public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definition, Exception e)
    {
    }

    public void engineConfigurationStateChanged(CloudEngineConfiguration config)
    {
    }

    public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e)
    {
    }
}
