/*
 * Singleton configuration for the engine inside this process. Connecting never fails, and each
 * enable creates a new LocalPlaybackEngine.
 */
package com.webperfcenter.trainer.controller.engines;

import com.webperfcenter.trainer.server.LocalPlaybackEngine;
import com.webperfcenter.util.TextFactory;

/**
 * The load engine inside this process.
 */
public class LocalEngineConfiguration extends EngineConfiguration
{
    public static final LocalEngineConfiguration INSTANCE = new LocalEngineConfiguration();

    private LocalEngineConfiguration()
    {
    }

    @Override
    public String getEngineName()
    {
        return TextFactory.getText("LocalEngine");
    }

    @Override
    protected EngineMonitor connect()
    {
        // The null remote connection makes the monitor use this process's engine version and ping
        // without any network call.
        return new EngineMonitor(this, new LocalPlaybackEngine(), null);
    }
}
