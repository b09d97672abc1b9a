/*
 * A value made of a provider and a region: two instances are equal, and hash alike, exactly when
 * both strings match.
 */
package com.webperfcenter.trainer.controller.engines;

import java.io.Serializable;

/**
 * A cloud provider's region.
 */
public class CloudDatacenter implements Serializable
{
    public CloudDatacenter(String provider, String region)
    {
        _provider = provider;
        _region = region;
    }

    public String getProvider()
    {
        return _provider;
    }

    public String getRegionName()
    {
        return _region;
    }

    @Override
    public boolean equals(Object o)
    {
        // Both fields must be non-null, because equals and hashCode dereference them.
        return o instanceof CloudDatacenter && ((CloudDatacenter)o)._provider.equals(_provider) && ((CloudDatacenter)o)._region.equals(_region);
    }

    @Override
    public int hashCode()
    {
        return _provider.hashCode() * 31 + _region.hashCode();
    }

    private final String _provider;
    private final String _region;
    private static final long serialVersionUID = 1L;
}
