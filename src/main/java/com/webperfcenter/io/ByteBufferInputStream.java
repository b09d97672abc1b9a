/*
 * Serves a ByteBuffer as an InputStream by reading from a duplicate, which shares the bytes but
 * has its own position and limit, so every read and skip moves only that duplicate.
 */
package com.webperfcenter.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a buffer (position to limit) without moving the buffer's own
 * position.
 */
public class ByteBufferInputStream extends InputStream
{
    public ByteBufferInputStream(ByteBuffer buffer)
    {
        // Content changes made through the original after construction are still seen by the
        // stream, while the caller's position stays put.
        _buffer = buffer.duplicate();
    }

    @Override
    public int read()
    {
        // Masking maps a signed byte to 0 through 255, so a byte of -1 reads as 255 and is not
        // mistaken for the end marker -1.
        return _buffer.hasRemaining() ? _buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] bytes, int offset, int length)
    {
        // A zero-length request returns 0 even at the end, as the InputStream contract asks.
        if (length == 0)
            return 0;
        if (!_buffer.hasRemaining())
            return -1;
        int count = Math.min(length, _buffer.remaining());
        _buffer.get(bytes, offset, count);
        return count;
    }

    @Override
    public long skip(long count)
    {
        // A negative count skips nothing; the cast is exact because the result never exceeds the
        // int remaining count.
        int skipped = (int) Math.max(0, Math.min(count, _buffer.remaining()));
        _buffer.position(_buffer.position() + skipped);
        return skipped;
    }

    @Override
    public int available()
    {
        return _buffer.remaining();
    }

    private final ByteBuffer _buffer;
}
