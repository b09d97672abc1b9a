/*
 * Describes a monitored server reached through its agent over TCP, directly or through a SOCKS
 * proxy. The constructor builds the agent connection with an upgrade hook that asks the agent for
 * its version again and, when the manager holds this configuration, notifies listeners and
 * rewrites the server list. connect() must succeed first: its VERSION call is the check that an
 * agent answers. The monitor it returns then sends SAMPLE for each reading. toStoredLine() writes
 * the line that the manager's parser reads back.
 */
package com.dalvinia.servers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.agent.RemoteAgentConnection;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.util.Version;

/**
 * A server with the monitoring agent installed, reached over TCP (optionally through a SOCKS
 * proxy); each counter reading asks the agent for a sample.
 */
public class RemoteAgentServerMonitorConfiguration extends ServerMonitorConfiguration implements RemoteAgentConfiguration
{
    public RemoteAgentServerMonitorConfiguration(InetSocketAddress address, Proxy proxy)
    {
        _address = address;
        _host = address.getHostString();
        _proxy = proxy;
        _agent = new RemoteAgentConnection(address, proxy)
        {
            @Override
            public void notifySoftwareUpgradeCompleted() throws IOException
            {
                super.notifySoftwareUpgradeCompleted();
                // the upgraded agent answers with its new version
                _version = new Version(call("VERSION").trim());
                // Only a configuration in the manager's list notifies listeners and saves, so one
                // not yet added or already removed stays silent.
                if (ServerMonitorConfigurationManager.INSTANCE.getConfigurations().contains(RemoteAgentServerMonitorConfiguration.this))
                    ServerMonitorConfigurationManager.INSTANCE.monitorStateChanged(RemoteAgentServerMonitorConfiguration.this);
            }
        };
    }

    /** Through a proxy the host name is resolved by the proxy. */
    public RemoteAgentServerMonitorConfiguration(String host, int port, Proxy proxy)
    {
        this(InetSocketAddress.createUnresolved(host, port), proxy);
    }

    public InetSocketAddress getAddress()
    {
        return _address;
    }

    @Override
    public String getHost()
    {
        return _host;
    }

    public String getDisplayName()
    {
        return _host + ":" + _address.getPort();
    }

    public Version getVersion()
    {
        return _version;
    }

    public RemoteAgentConnection getApplicationControl()
    {
        return _agent;
    }

    @Override
    public ServerMonitorType getServerMonitorType()
    {
        return _advanced ? ServerMonitorType.WP_ADVANCED : ServerMonitorType.WP_BASIC;
    }

    @Override
    public boolean isAdvancedCapable()
    {
        return true;
    }

    @Override
    public void setAdvancedMode(boolean advanced)
    {
        _advanced = advanced;
    }

    @Override
    protected ISystemPerformanceMonitor connect() throws MonitorValidationException
    {
        try
        {
            // A failure here becomes a MonitorValidationException, so a server without a reachable
            // agent can't be enabled.
            _version = new Version(_agent.call("VERSION").trim());
        }
        catch (IOException e)
        {
            throw new MonitorValidationException("No agent answers at " + getDisplayName() + ": " + e.getMessage(), e);
        }
        return counter -> {
            try
            {
                // The agent answers with whitespace-separated numbers, one per basic counter; a
                // counter's index in BASIC_COUNTERS picks its value, so "0.5 12 300" gives 12.0
                // for the counter at index 1.
                String[] values = _agent.call("SAMPLE").trim().split("\\s+");
                // A counter missing from BASIC_COUNTERS gives index -1; that RuntimeException,
                // like a non-numeric field, is caught below and rethrown as a
                // PerformanceMonitorException.
                return Double.parseDouble(values[PredefinedCounterDescriptor.BASIC_COUNTERS.indexOf(counter)]);
            }
            catch (IOException | RuntimeException e)
            {
                throw new PerformanceMonitorException("The agent at " + getDisplayName() + " did not answer: " + e.getMessage(), e);
            }
        };
    }

    @Override
    String toStoredLine()
    {
        String line = "agent " + _host + " " + _address.getPort();
        // Only a SOCKS proxy is written; Proxy.NO_PROXY has type DIRECT, so the line stays "agent
        // host port".
        if (_proxy != null && _proxy.type() == Proxy.Type.SOCKS)
        {
            InetSocketAddress proxy = (InetSocketAddress)_proxy.address();
            line += " socks " + proxy.getHostString() + " " + proxy.getPort();
        }
        return line;
    }

    private final InetSocketAddress _address;
    private final String _host;
    private final Proxy _proxy;
    private final RemoteAgentConnection _agent;
    /**
     * Volatile, so a version written during connect() or the upgrade hook is seen by readers on
     * other threads.
     */
    private volatile Version _version;
    private volatile boolean _advanced;
}
