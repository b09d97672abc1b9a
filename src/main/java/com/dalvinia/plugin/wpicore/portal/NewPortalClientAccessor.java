/*
 * Implements PortalClientAccess without caching: every call opens a connection through
 * PortalClientFactory and, when credentials are set, logs it in. A refused login becomes a
 * ClientException carrying a localized message, which can also be logged.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.webservice.ClientException;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import java.net.MalformedURLException;

/**
 * Makes a new portal connection on every {@link #getClient()} call and logs it in with the given
 * credentials. Without credentials the connection is handed out unauthenticated.
 */
public class NewPortalClientAccessor implements PortalClientAccess
{
    /** An accessor logging in with the credentials stored in the system properties. */
    public static NewPortalClientAccessor createDefault()
    {
        // The credentials are read once here, so credentials changed later in the properties are
        // not seen by this accessor.
        return new NewPortalClientAccessor(SystemProperties.getInstance().getPortalCredentials());
    }

    public NewPortalClientAccessor(FixedIdentity credentials)
    {
        // By default, refused logins are only thrown, not logged.
        this(credentials, false);
    }

    /**
     * @param log_failures whether a refused login is also written to the debug log, for callers
     *     running unattended.
     */
    public NewPortalClientAccessor(FixedIdentity credentials, boolean log_failures)
    {
        _credentials = credentials;
        _log_failures = log_failures;
    }

    public PortalServiceDatabase getClient() throws MalformedURLException
    {
        PortalServiceDatabase client = PortalClientFactory.createUnauthenticatedConnection();
        // With null credentials, a fresh unauthenticated connection is returned as is.
        if (_credentials == null) return client;

        // The portal answers null or FALSE for unknown accounts and wrong passwords.
        Boolean ok = client.login(_credentials.getUsername(), _credentials.getPassword());
        // Comparing with Boolean.TRUE treats a null answer as a refusal without risking an
        // unboxing failure.
        if (!Boolean.TRUE.equals(ok))
        {
            String message = TextFactory.getText("NewPortalClientAccessor.login_failed", _credentials.getUsername());
            if (_log_failures) Debug.log.out("NewPortalClientAccessor.getClient() - " + message);
            // The connection made for this call is not handed out; the caller gets only the
            // exception.
            throw new ClientException(message, null);
        }
        return client;
    }

    private final FixedIdentity _credentials;
    private final boolean _log_failures;
}
