/*
 * Holds the request that a replacement pass works on; the replacement context keeps it as given.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.HttpRequest;

/**
 * The request whose sources a replacement pass removes.
 */
public class DataSourceRemovalContext
{
    public DataSourceRemovalContext(HttpRequest request)
    {
        _request = request;
    }

    private final HttpRequest _request;
}
