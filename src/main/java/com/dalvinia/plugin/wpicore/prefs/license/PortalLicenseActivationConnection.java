/*
 * Passes licence activation requests to a LicenseServerStandIn and, whatever the outcome, records
 * the portal as reachable in PortalConnectivityMonitor.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.plugin.wpicore.portal.PortalConnectivityMonitor;
import com.dalvinia.privilege.ActivationException;
import com.dalvinia.privilege.LicenseActivationConnection;
import com.peltanor.portal.standin.LicenseServerStandIn;

/**
 * The connection to the licence activation server. The server can't be had here: requests go to
 * its stand-in (stubs/), which refuses them.
 */
public class PortalLicenseActivationConnection implements LicenseActivationConnection
{
    /**
     * Created with this connection object and used for every submit it makes.
     */
    private final LicenseActivationConnection _server = new LicenseServerStandIn();

    public byte[] submit(String operation, byte[] request) throws ActivationException
    {
        try
        {
            // The server object's answer, or its ActivationException, is passed through unchanged;
            // the finally runs in both cases.
            return _server.submit(operation, request);
        }
        finally
        {
            // the stand-in answers every request, if only to refuse it
            PortalConnectivityMonitor.setLastConnectivityState(true);
        }
    }
}
