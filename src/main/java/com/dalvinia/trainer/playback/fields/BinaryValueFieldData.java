/*
 * Holds a field's value bytes and hands them out as a read-only buffer over the same array, so
 * readers cannot write to them.
 */
package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;

/**
 * The bytes of a field's value.
 */
public class BinaryValueFieldData
{
    public BinaryValueFieldData(byte[] value)
    {
        _value = value;
    }

    public ByteBuffer getValue()
    {
        return ByteBuffer.wrap(_value).asReadOnlyBuffer();
    }

    private final byte[] _value;
}
