/*
 * Data source for a named user variable in the virtual user's state, read fresh on every call.
 * Unlike the cookie source, a variable that isn't set is an error rather than an empty value.
 * Equality and hashing use only the variable name.
 */
package com.dalvinia.trainer.playback.datasource;

import java.nio.ByteBuffer;

import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;

/**
 * A user variable of the virtual user (set by an extractor or a processor).
 */
public class UserStateSource implements VUStateDataSource
{
    public UserStateSource(DataSourceInitializer init, String name)
    {
        _meta = init.createMetaData();
        _name = name;
    }

    public ByteBuffer getValue(Object implementation)
    {
        byte[] value = VUStateDataSource.stateOf(implementation).getVariable(_name);
        // Fails with the variable's name when nothing has set it yet.
        if (value == null)
            throw new IllegalStateException("user variable not set: " + _name);
        // The stored bytes are wrapped read-only, not copied.
        return ByteBuffer.wrap(value).asReadOnlyBuffer();
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public String getName()
    {
        return _name;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UserStateSource && ((UserStateSource)o)._name.equals(_name);
    }

    @Override
    public int hashCode()
    {
        return _name.hashCode();
    }

    @Override
    public String toString()
    {
        return _name;
    }

    private final DataSourceMetaData _meta;
    private final String _name;
    private static final long serialVersionUID = 1L;
}
