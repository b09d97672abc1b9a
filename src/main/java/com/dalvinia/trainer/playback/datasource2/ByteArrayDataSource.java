/*
 * Wraps fixed binary bytes as a constant source through FixedValueSource, with a factory for bytes
 * held in a ByteBuffer.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;

/**
 * Constant binary bytes.
 */
public class ByteArrayDataSource extends FixedValueSource
{
    public ByteArrayDataSource(DataSourceInitializer init, byte[] value)
    {
        super(init, value, null);
    }

    /** A source holding a copy of the buffer's remaining bytes. */
    public static ByteArrayDataSource wrapByteBuffer(DataSourceInitializer init, ByteBuffer value)
    {
        // Only the bytes between position and limit are copied, through a duplicate so the
        // caller's buffer keeps its position: a buffer with 6 bytes left at position 4 gives a
        // 6-byte array.
        byte[] bytes = new byte[value.remaining()];
        value.duplicate().get(bytes);
        return new ByteArrayDataSource(init, bytes);
    }

    private static final long serialVersionUID = 1L;
}
