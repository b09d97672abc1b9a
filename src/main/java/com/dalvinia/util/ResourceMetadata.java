package com.dalvinia.util;

import java.io.Serializable;

/**
 * What is kept about a stored item beside its content: when it was created, and whether it was
 * created in this session (an item read back from a file is not new).
 */
public class ResourceMetadata implements Serializable
{
    private static final long serialVersionUID = 1L;

    public ResourceMetadata(long creation_timestamp)
    {
        _creation_timestamp = creation_timestamp;
        _new = true;
    }

    public long getCreationTimestamp()
    {
        return _creation_timestamp;
    }

    public boolean isNew()
    {
        return _new;
    }

    private final long _creation_timestamp;
    private transient boolean _new;
}
