/*
 * Wraps the enabling of one engine configuration as a Runnable for the engine task thread. A
 * validation failure is always logged, and it is reported to the listeners as a failed automatic
 * activation only when the notify flag was set before the task runs.
 */
package com.webperfcenter.trainer.controller.engines;

import com.webperfcenter.util.Debug;

/**
 * Enables an engine configuration as an engine task; a failure may be reported to the listeners.
 */
public class ConfigurationEnableTask implements Runnable
{
    public ConfigurationEnableTask(EngineConfiguration config)
    {
        _config = config;
    }

    public void setNotifyAutomaticEnableListenersOnFailure(boolean notify)
    {
        _notify = notify;
    }

    public void run()
    {
        try
        {
            _config.enable();
        }
        catch (EngineValidationException e)
        {
            Debug.log.out("ConfigurationEnableTask - " + _config + " not enabled", e);
            // The flag is off by default, so an ordinary enable only logs; enableSavedEngines
            // turns it on for engines that are restored at start-up.
            if (_notify)
                EngineConfigurationManager.INSTANCE.fire(l -> l.engineAutoActivationFailed(_config, e));
        }
    }

    private final EngineConfiguration _config;
    private boolean _notify;
}
