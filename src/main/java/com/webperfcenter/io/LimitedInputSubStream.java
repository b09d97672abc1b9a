/*
 * Caps how many bytes can be read or skipped from a wrapped stream by counting a remaining budget
 * down on every successful read or skip. Once the budget reaches zero, reads report end of stream
 * even when the wrapped stream still has data.
 */
package com.webperfcenter.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from another stream, then reports the end of the
 * stream. Closing it closes the other stream.
 */
public class LimitedInputSubStream extends FilterInputStream
{
    public LimitedInputSubStream(InputStream in, long max_bytes)
    {
        super(in);
        _remaining = max_bytes;
    }

    @Override
    public int read() throws IOException
    {
        if (_remaining <= 0)
            return -1;
        int b = in.read();
        if (b >= 0)
            _remaining--;
        return b;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException
    {
        if (_remaining <= 0)
            return length == 0 ? 0 : -1;
        // Asks for no more than the budget: length 100 with 30 remaining reads at most 30. The
        // cast cannot overflow because the minimum is never above length.
        int count = in.read(bytes, offset, (int) Math.min(length, _remaining));
        if (count > 0)
            _remaining -= count;
        return count;
    }

    @Override
    public long skip(long count) throws IOException
    {
        long skipped = in.skip(Math.min(count, _remaining));
        _remaining -= skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException
    {
        return (int) Math.min(in.available(), _remaining);
    }

    @Override
    public boolean markSupported()
    {
        // Mark and reset are refused because a reset would move the wrapped stream back without
        // restoring the budget.
        return false;
    }

    private long _remaining;
}
