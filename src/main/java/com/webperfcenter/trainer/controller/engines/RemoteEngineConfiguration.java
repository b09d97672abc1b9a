package com.webperfcenter.trainer.controller.engines;

import java.io.IOException;

import com.dalvinia.net.hostname.HostPort;

/**
 * A load engine on another host, reached over TCP at its address.
 */
public class RemoteEngineConfiguration extends EngineConfiguration
{
    RemoteEngineConfiguration(HostPort address)
    {
        _address = address;
    }

    public HostPort getAddress()
    {
        return _address;
    }

    @Override
    public String getEngineName()
    {
        return _address.toString();
    }

    @Override
    protected EngineMonitor connect() throws EngineValidationException
    {
        try
        {
            RemoteEngineConnection connection = new RemoteEngineConnection(_address);
            return new EngineMonitor(this, connection, connection);
        }
        catch (IOException e)
        {
            throw new EngineValidationException("Unable to reach the engine at " + _address + ": " + e.getMessage(), e);
        }
    }

    public final HostPort _address;
}
