package com.dalvinia.util;

/**
 * A plain range of positions.
 */
public class SimpleRegion implements Region<Object, Object>
{
    public SimpleRegion(int offset, int length)
    {
        _offset = offset;
        _length = length;
    }

    public int getOffset()
    {
        return _offset;
    }

    public int getLength()
    {
        return _length;
    }

    private final int _offset;
    private final int _length;
}
