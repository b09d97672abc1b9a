package com.peltanor.portal.standin;

import com.dalvinia.privilege.ActivationException;
import com.dalvinia.privilege.LicenseActivationConnection;

/**
 * STAND-IN for the licence activation server, which can't be had here: it refuses every request.
 */
public class LicenseServerStandIn implements LicenseActivationConnection
{
    public byte[] submit(String operation, byte[] request) throws ActivationException
    {
        throw new ActivationException("The license server refused the " + operation + " request");
    }
}
