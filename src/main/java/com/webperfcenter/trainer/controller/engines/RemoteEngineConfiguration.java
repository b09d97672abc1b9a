/*
 * Identifies a remote engine by its host and port and connects through the remote engine protocol.
 * It also acts as an agent configuration: after a software upgrade completes, an enabled engine
 * reconnects so that its monitor takes up the new version.
 */
package com.webperfcenter.trainer.controller.engines;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.agent.RemoteAgentConnection;
import com.dalvinia.net.hostname.HostPort;

/**
 * A load engine on another host, reached over TCP at its address; its software is upgraded as an
 * agent's, over the same connection.
 */
public class RemoteEngineConfiguration extends EngineConfiguration implements RemoteAgentConfiguration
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

    public String getDisplayName()
    {
        return getEngineName();
    }

    public IAgentApplication getApplicationControl()
    {
        // A new connection object is made on each call, to the host's display name and the port.
        return new RemoteAgentConnection(new InetSocketAddress(_address.getHostName().getDisplayName(), _address.getPort()), null)
        {
            @Override
            public void notifySoftwareUpgradeCompleted() throws IOException
            {
                super.notifySoftwareUpgradeCompleted();
                // the upgraded engine answers with its new version: connect again to read it
                if (!isEnabled())
                    return;
                // Disabling first is what makes enable connect again, since enable returns early
                // while the engine is enabled.
                disable();
                try
                {
                    enable();
                }
                catch (EngineValidationException e)
                {
                    // A failed reconnect leaves the engine disabled, with the failure as its
                    // status, and reports it to the upgrade caller as an IOException.
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }

    @Override
    protected EngineMonitor connect() throws EngineValidationException
    {
        return connectTo(_address);
    }

    public final HostPort _address;
}
