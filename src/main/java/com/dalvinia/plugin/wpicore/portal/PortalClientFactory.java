/*
 * A single static factory method through which portal connections are created.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.standin.PortalStandIn;

/**
 * Makes connections to the vendor portal. The portal can't be had here: connections go to its
 * stand-in (stubs/).
 */
public class PortalClientFactory
{
    /** A connection that has not logged in. */
    public static PortalServiceDatabase createUnauthenticatedConnection()
    {
        // Each call returns a new PortalStandIn, so callers never share a connection or its login.
        return new PortalStandIn();
    }
}
