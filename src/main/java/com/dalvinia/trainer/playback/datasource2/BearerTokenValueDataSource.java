/*
 * Builds an Authorization header value at replay time by putting a fixed prefix before the bytes
 * of a referenced token source. The token is the only reference, so tree walks reach it through
 * getReferences.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * An Authorization header value "Bearer &lt;token&gt;", the token taken from another source.
 */
public class BearerTokenValueDataSource implements CompoundDataSource<Object>
{
    public BearerTokenValueDataSource(DataSourceInitializer init, DataSource<Object> token)
    {
        _meta = init.createMetaData();
        _token = token;
    }

    public ByteBuffer getValue(Object implementation)
    {
        ByteBuffer token = _token.getValue(implementation);
        // No token gives no header value at all, rather than a bare prefix.
        if (token == null)
            return null;
        // Reading through a duplicate leaves the position of the token's buffer unchanged, so its
        // bytes are not consumed.
        token = token.duplicate();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PREFIX, 0, PREFIX.length);
        while (token.hasRemaining())
            out.write(token.get());
        // For token bytes abc the result is the 10 bytes Bearer abc, read-only and at position
        // zero.
        return ByteBuffer.wrap(out.toByteArray()).asReadOnlyBuffer();
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public List<DataSource<Object>> getReferences()
    {
        return Collections.singletonList(_token);
    }

    private static final byte[] PREFIX = "Bearer ".getBytes(StandardCharsets.US_ASCII);
    private final DataSourceMetaData _meta;
    private final DataSource<Object> _token;
    private static final long serialVersionUID = 1L;
}
