/*
 * Checks against the portal service that a refused login reaches the caller as a ClientException
 * and leaves nothing cached, so the next call logs in again. An accepted login gives a session
 * that CachedPortalClientSessionAccess hands back on each later call.
 */
package com.dalvinia.plugin.wpicore.portal;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.webservice.ClientException;

import org.junit.jupiter.api.Test;

class PortalClientAccessTest
{
    @Test
    void refusedLoginFailsAndIsNotCachedWhileAcceptedLoginIsReused() throws Exception
    {
        FixedIdentity id = new FixedIdentity("access-test@example.com", "secret", null, null);
        CachedPortalClientSessionAccess access = new CachedPortalClientSessionAccess(new NewPortalClientAccessor(id, true));

        // Unknown account: the caller sees the refusal, and no session is kept.
        assertThrows(ClientException.class, access::getClient);

        // Registering the account between the two calls is what lets the second login succeed, and
        // it can only do so if the refusal was not cached.
        PortalClientFactory.createUnauthenticatedConnection().createRegistration(id.getUsername(), id.getPassword(), "Test", false);
        PortalServiceDatabase client = access.getClient();
        assertNotNull(client);
        assertSame(client, access.getClient());

        assertThrows(ClientException.class,
            new NewPortalClientAccessor(new FixedIdentity(id.getUsername(), "wrong", null, null))::getClient);
    }
}
