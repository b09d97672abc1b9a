package com.dalvinia.plugin.wpicore.portal;

import com.peltanor.portal.common.database.PortalServiceDatabase;

import java.net.MalformedURLException;

/**
 * A source of portal clients, for code that needs a client only at the moment it calls the portal.
 */
public interface PortalClientAccess
{
    /**
     * @throws com.peltanor.portal.common.webservice.ClientException when the portal refuses the
     *     login or can't be reached.
     */
    PortalServiceDatabase getClient() throws MalformedURLException;
}
