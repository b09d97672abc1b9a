/*
 * Base of every engine kind. Subclasses supply a name and a way to connect, and enable turns a
 * successful connection into the stored monitor whose presence marks the engine enabled. disable
 * closes and drops that monitor. Both report the change through EngineConfigurationManager, which
 * may also save the engine list. The monitor field is read and written under the object's lock,
 * and the status text is volatile.
 */
package com.webperfcenter.trainer.controller.engines;

import com.dalvinia.util.Version;
import com.webperfcenter.util.TextFactory;

/**
 * A load engine the user has added: local (in this process), remote (over TCP) or in the cloud.
 * While enabled it has a monitor that reaches the engine.
 */
public abstract class EngineConfiguration
{
    public abstract String getEngineName();

    /** Connects to the engine; the resulting monitor checks it can run virtual users. */
    protected abstract EngineMonitor connect() throws EngineValidationException;

    /** Connects to an engine speaking the remote engine protocol at the address. */
    protected EngineMonitor connectTo(com.dalvinia.net.hostname.HostPort address) throws EngineValidationException
    {
        try
        {
            RemoteEngineConnection connection = new RemoteEngineConnection(address);
            // The connection serves both as the engine the monitor drives and as its remote link,
            // which makes the monitor ping over the network and take the version the engine
            // reported.
            return new EngineMonitor(this, connection, connection);
        }
        catch (java.io.IOException e)
        {
            throw new EngineValidationException("Unable to reach the engine at " + address + ": " + e.getMessage(), e);
        }
    }

    /** Makes the engine available to load tests. */
    public void enable() throws EngineValidationException
    {
        // An engine that is already enabled returns at once, without reconnecting or notifying
        // anyone.
        if (isEnabled())
            return;
        try
        {
            // Connecting happens outside the lock, so callers of isEnabled and getMonitor are not
            // held up while an unreachable engine times out.
            EngineMonitor monitor = connect();
            synchronized (this)
            {
                // Clearing the status makes getStatusDescription fall back to the Disabled text
                // once the engine is disabled again.
                _monitor = monitor;
                _status = null;
            }
        }
        catch (EngineValidationException e)
        {
            // The failure message becomes the status description that is shown while the engine is
            // disabled.
            _status = e.getMessage();
            throw e;
        }
        finally
        {
            // Listeners hear of every attempt, whether it succeeded or failed.
            EngineConfigurationManager.INSTANCE.fireActivationStateChanged(this);
        }
    }

    public void disable()
    {
        EngineMonitor monitor;
        synchronized (this)
        {
            // Taking and clearing the monitor under the lock means that, of several concurrent
            // disables, only one closes the monitor and notifies.
            monitor = _monitor;
            _monitor = null;
        }
        if (monitor == null)
            return;
        monitor.close();
        EngineConfigurationManager.INSTANCE.fireActivationStateChanged(this);
    }

    public synchronized boolean isEnabled()
    {
        return _monitor != null;
    }

    /** The monitor of the enabled engine, or null when disabled. */
    public synchronized EngineMonitor getMonitor()
    {
        return _monitor;
    }

    /** Why the engine is not enabled. */
    public String getStatusDescription()
    {
        return _status != null ? _status : TextFactory.getText("Disabled");
    }

    /** The version the engine reported, or null when not known. */
    public Version getVersion()
    {
        EngineMonitor monitor = getMonitor();
        return monitor == null ? null : monitor.getVersion();
    }

    /** Whether a load test may enable this engine when it needs it. */
    public boolean shouldAutomaticallyEnable()
    {
        return _auto_enable;
    }

    @Override
    public String toString()
    {
        return getEngineName();
    }

    private volatile String _status;
    private EngineMonitor _monitor;
    boolean _auto_enable = true;
}
