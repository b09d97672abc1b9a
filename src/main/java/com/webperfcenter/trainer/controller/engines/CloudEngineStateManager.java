/*
 * Tracks the started cloud engine configurations in a copy-on-write list, so each iteration works
 * on a snapshot while entries are removed. terminateActiveCloudInstances walks that list and
 * removes each engine, both here and from the engine configuration manager, once it has been
 * terminated.
 */
package com.webperfcenter.trainer.controller.engines;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.webperfcenter.util.Debug;

/**
 * The cloud engines started by this program that are not terminated yet.
 */
public class CloudEngineStateManager
{
    public void register(CloudEngineConfiguration config)
    {
        // addIfAbsent compares with equals, so registering the same engine twice keeps one entry.
        _configs.addIfAbsent(config);
    }

    public int getUnterminatedCloudConfigurationCount()
    {
        return _configs.size();
    }

    public CloudEngineConfiguration[] getRegisteredConfigurations(CloudAccountConfiguration account)
    {
        List<CloudEngineConfiguration> result = new ArrayList<CloudEngineConfiguration>();
        // Configurations are matched by account identity, not by equals.
        for (CloudEngineConfiguration config : _configs)
            if (config.getAccount() == account)
                result.add(config);
        return result.toArray(new CloudEngineConfiguration[result.size()]);
    }

    /** Terminates every cloud engine; each failure goes to the listener. */
    public void terminateActiveCloudInstances(TerminationFailureListener listener)
    {
        for (CloudEngineConfiguration config : _configs)
        {
            try
            {
                // The engine is disabled before terminate. If either call throws, the engine stays
                // registered here and in the manager, and the listener is told.
                config.disable();
                config.terminate();
                _configs.remove(config);
                EngineConfigurationManager.INSTANCE.removeConfiguration(config);
            }
            catch (Exception e)
            {
                listener.instanceTerminationFailed(config.getAccount(), e);
            }
        }
    }

    /**
     * Told of cloud machines that could not be terminated; logs them.
     */
    public static class TerminationFailureListener
    {
        protected void instanceTerminationFailed(CloudAccountConfiguration connection, Exception ex)
        {
            CloudAccounts.log.out("Termination failed for " + connection, ex);
        }
    }

    private final CopyOnWriteArrayList<CloudEngineConfiguration> _configs = new CopyOnWriteArrayList<CloudEngineConfiguration>();
}
