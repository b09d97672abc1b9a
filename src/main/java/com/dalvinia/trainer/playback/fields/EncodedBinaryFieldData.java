/*
 * Extends the plain value with the bytes as they appear in the message and the transform that
 * produced them. getValue gives the decoded bytes and getEncodedValue the sent ones, both as
 * read-only views.
 */
package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * A field value that is encoded in its message: the decoded value, the bytes as sent, and the
 * encoding.
 */
public class EncodedBinaryFieldData extends BinaryValueFieldData
{
    public EncodedBinaryFieldData(byte[] value, byte[] encoded, Transform encoding)
    {
        super(value);
        _encoded = encoded;
        _encoding = encoding;
    }

    public ByteBuffer getEncodedValue()
    {
        return ByteBuffer.wrap(_encoded).asReadOnlyBuffer();
    }

    public Transform getEncoding()
    {
        return _encoding;
    }

    private final byte[] _encoded;
    private final Transform _encoding;
}
