/*
 * Wraps another PortalClientAccess and memoizes the first client it successfully returns, or a
 * client supplied at construction.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.peltanor.portal.common.database.PortalServiceDatabase;

import java.net.MalformedURLException;

/**
 * Takes a client from another access once and hands out that same client (and so the same portal
 * session) afterwards. A failed attempt caches nothing, so the next call tries again.
 */
public class CachedPortalClientSessionAccess implements PortalClientAccess
{
    public CachedPortalClientSessionAccess(PortalClientAccess source)
    {
        this(source, null);
    }

    /**
     * @param client a client already connected (for example by a dialog), or null to take one from
     *     the source on first use.
     */
    public CachedPortalClientSessionAccess(PortalClientAccess source, PortalServiceDatabase client)
    {
        _source = source;
        _client = client;
    }

    /**
     * Synchronized so that two threads asking at the same time can't both fetch from the source
     * and end up in different sessions.
     */
    public synchronized PortalServiceDatabase getClient() throws MalformedURLException
    {
        // If the source throws, the field stays null and the exception reaches the caller. The
        // next call asks the source again.
        if (_client == null) _client = _source.getClient();
        return _client;
    }

    private final PortalClientAccess _source;
    private PortalServiceDatabase _client;
}
