/*
 * Both operations wrap the held licence in an ActivationBundle and send its bytes, with the
 * operation name, through the connection. The reply goes to the singleton PrivilegeManager, which
 * verifies it and stores it under its serial. The held licence object is not updated, so callers
 * must use the returned one.
 */
package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Activates or deactivates one licence with the licence server; the server's answer replaces the
 * installed licence.
 */
public class LicenseActivator
{
    private final LicenseActivationConnection _connection;
    private final PrivilegeSet _license;

    public LicenseActivator(LicenseActivationConnection connection, PrivilegeSet license)
    {
        _connection = connection;
        _license = license;
    }

    public PrivilegeSet activate() throws ActivationException
    {
        return submit("activate");
    }

    public PrivilegeSet deactivate() throws ActivationException
    {
        return submit("deactivate");
    }

    private PrivilegeSet submit(String operation) throws ActivationException
    {
        byte[] answer = _connection.submit(operation, new ActivationBundle(_license).toBytes());
        try
        {
            return PrivilegeManager.getInstance().replacePrivilegeSet(new ByteArrayBuffer(answer));
        }
        catch (LicenseException e)
        {
            // A reply that fails to parse, verify or save surfaces as an activation failure, with
            // the licence error kept as its cause.
            throw new ActivationException(e.getMessage(), e);
        }
    }

    public static String getHostName()
    {
        try
        {
            // Falls back to localhost when the local host name cannot be resolved.
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }
}
