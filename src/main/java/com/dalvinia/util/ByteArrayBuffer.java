/*
 * Pairs a byte array with a count of valid leading bytes, so an oversized array can be passed
 * along without copying.
 */
package com.dalvinia.util;

/**
 * Bytes held in an array of which only the first getDataLength() are data.
 */
public class ByteArrayBuffer
{
    public ByteArrayBuffer(byte[] bytes)
    {
        this(bytes, bytes.length);
    }

    /**
     * Readers must use length rather than the array's length to know where the data ends.
     */
    public ByteArrayBuffer(byte[] bytes, int length)
    {
        _bytes = bytes;
        _length = length;
    }

    /** The array itself, not a copy; it may be longer than the data. */
    public byte[] peekByteArray()
    {
        return _bytes;
    }

    public int getDataLength()
    {
        return _length;
    }

    private final byte[] _bytes;
    private final int _length;
}
