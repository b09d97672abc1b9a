package com.webperfcenter.trainer.controller.engines;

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
        return connectTo(_address);
    }

    public final HostPort _address;
}
