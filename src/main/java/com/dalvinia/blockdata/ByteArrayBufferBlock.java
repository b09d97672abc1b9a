/*
 * Clamps a requested range to the buffer's data and serves it as an in-memory stream, never
 * failing on an out-of-range offset or length.
 */
package com.dalvinia.blockdata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import com.dalvinia.util.ByteArrayBuffer;

/**
 * Reads parts of a {@link ByteArrayBuffer}.
 */
public class ByteArrayBufferBlock
{
    /** A stream of at most length bytes of the buffer's data from offset (fewer at its end). */
    public static InputStream getInputStream(ByteArrayBuffer buffer, int offset, int length)
    {
        // Clamps offset into 0..data length. With 10 bytes of data, offset -3 gives start 0, and
        // offset 12 gives start 10.
        int start = Math.min(Math.max(offset, 0), buffer.getDataLength());
        // Never negative. With 10 bytes, start 7 and length 5 give count 3, and start 10 gives 0,
        // which is an empty stream.
        int count = Math.max(0, Math.min(length, buffer.getDataLength() - start));
        return new ByteArrayInputStream(buffer.peekByteArray(), start, count);
    }
}
