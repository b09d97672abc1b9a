/*
 * Builds an Authorization header value by putting the ASCII bytes "Bearer " in front of the bytes
 * of a wrapped token source. The token is read again on every getValue call. The token is the only
 * reference the compound source reports, and replaceReferences builds a new wrapper only when that
 * token source is swapped.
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
        this(init.createMetaData(), token);
    }

    private BearerTokenValueDataSource(DataSourceMetaData meta, DataSource<Object> token)
    {
        _meta = meta;
        _token = token;
    }

    public ByteBuffer getValue(Object implementation)
    {
        // A null token gives a null header value, not a bare "Bearer " prefix.
        ByteBuffer token = _token.getValue(implementation);
        if (token == null)
            return null;
        // Reads go through a duplicate, so the token buffer's position is left as it was.
        token = token.duplicate();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PREFIX, 0, PREFIX.length);
        while (token.hasRemaining())
            out.write(token.get());
        // For example, the token "abc" gives the 10 read-only bytes "Bearer abc".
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

    @Override
    public DataSource<Object> replaceReferences(DataSourceReplacementContext context)
    {
        DataSource<Object> self = context.replace(this);
        if (self != this)
            return self;
        DataSource<Object> token = _token.replaceReferences(context);
        // If the token is replaced by nothing, this source is recorded as removed as well.
        if (token == null)
            return context.record(this, null);
        // An unchanged token keeps this same instance, and only a different token gets a new
        // wrapper sharing the metadata.
        return context.record(this, token == _token ? this : new BearerTokenValueDataSource(_meta, token));
    }

    private static final byte[] PREFIX = "Bearer ".getBytes(StandardCharsets.US_ASCII);
    private final DataSourceMetaData _meta;
    private final DataSource<Object> _token;
    private static final long serialVersionUID = 1L;
}
