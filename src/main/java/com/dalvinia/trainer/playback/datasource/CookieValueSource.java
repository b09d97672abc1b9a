/*
 * Data source that reads a named cookie from the virtual user's state each time it is asked. It
 * returns the value as UTF-8 bytes in a read-only buffer, and a missing cookie gives an empty
 * buffer rather than an error. Its metadata is created once, from the initializer.
 */
package com.dalvinia.trainer.playback.datasource;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;

/**
 * The value of a cookie the virtual user holds; empty when it holds none of that name.
 */
public class CookieValueSource implements VUStateDataSource
{
    public CookieValueSource(DataSourceInitializer init, String cookie_name)
    {
        _meta = init.createMetaData();
        _name = cookie_name;
    }

    public ByteBuffer getValue(Object implementation)
    {
        String value = VUStateDataSource.stateOf(implementation).getCookieValue(_name);
        // The read-only view keeps callers from writing into the returned bytes.
        return ByteBuffer.wrap(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public String getCookieName()
    {
        return _name;
    }

    @Override
    public String toString()
    {
        return "cookie " + _name;
    }

    private final DataSourceMetaData _meta;
    private final String _name;
    private static final long serialVersionUID = 1L;
}
