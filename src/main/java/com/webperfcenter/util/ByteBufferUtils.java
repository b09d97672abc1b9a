/*
 * Copies a buffer's remaining bytes through a duplicate, whose own position advances instead, so
 * the original's position, limit and mark are untouched.
 */
package com.webperfcenter.util;

import java.nio.ByteBuffer;

/**
 * Operations on byte buffers.
 */
public class ByteBufferUtils
{
    /**
     * @return the buffer's remaining bytes; the buffer's position is not changed.
     */
    public static byte[] toByteArray(ByteBuffer buffer)
    {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }
}
