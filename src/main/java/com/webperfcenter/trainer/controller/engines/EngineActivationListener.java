/*
 * Callback interface through which EngineConfigurationManager reports configuration events. The
 * manager delivers each event to every registered listener in turn, and logs and skips any
 * listener that throws a RuntimeException. Only cloud configurations take part in the two
 * state-change callbacks.
 */
package com.webperfcenter.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

/**
 * Told when engine configurations are added, removed, enabled or disabled.
 */
public interface EngineActivationListener
{
    void engineConfigurationAdded(EngineConfiguration config);

    void engineConfigurationRemoved(EngineConfiguration config);

    void engineActivationStateChanged(EngineConfiguration config);

    void engineAutoActivationFailed(EngineConfiguration config, Exception e);

    /** An engine failed during a load test and was disabled. */
    void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definition, Exception e);

    void engineConfigurationStateChanged(CloudEngineConfiguration config);

    void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e);
}
