/*
 * Constant data source holding a byte array and the charset name it is read with. Text values are
 * encoded once at construction, and reads return a read-only view of the same bytes whatever the
 * user state. It can be cut into sub-ranges that keep its charset and metadata. Region replacement
 * is delegated to a region-replacing source wrapped around it.
 */
package com.dalvinia.trainer.playback.datasource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

/**
 * A constant value: text in a charset, or recorded bytes.
 */
public class FixedValueSource implements ConstantDataSource<Object>, RequestDataSource
{
    public FixedValueSource(DataSourceInitializer init, String value)
    {
        this(init, value, null);
    }

    /** A null charset name means UTF-8. */
    public FixedValueSource(DataSourceInitializer init, String value, String charset)
    {
        // The charset name is resolved here, so an unknown name fails at construction; a null name
        // means UTF-8.
        this(init.createMetaData(), value.getBytes(charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset)), charset);
    }

    public FixedValueSource(DataSourceInitializer init, byte[] value, String charset)
    {
        this(init.createMetaData(), value, charset);
    }

    protected FixedValueSource(DataSourceMetaData meta, byte[] value, String charset)
    {
        _meta = meta;
        _value = value;
        // A null charset is stored as UTF-8's name, so getCharsetName and toString never see null.
        _charset = charset == null ? StandardCharsets.UTF_8.name() : charset;
    }

    public ByteBuffer getValue(Object implementation)
    {
        return ByteBuffer.wrap(_value).asReadOnlyBuffer();
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public byte[] getBytes()
    {
        // Returns the held array itself, not a copy.
        return _value;
    }

    public String getCharsetName()
    {
        return _charset;
    }

    public ConstantDataSource<Object> getSourceAt(int offset, int length)
    {
        // Copies the range into a new array; e.g. the bytes of "hello" with offset 1 and length 3
        // give "ell". Arrays.copyOfRange throws for an offset outside the array or a negative
        // length and pads with zeros past the end.
        return new FixedValueSource(_meta, Arrays.copyOfRange(_value, offset, offset + length), _charset);
    }

    public PartitionableDataSource<Object> replaceRegion(int offset, int length, DataSource<Object> source,
        DataSourceReplacementConflictHandler handler)
    {
        // An empty replacer around this source does the region work.
        RegionReplacerDataSource none = new RegionReplacerDataSource(this, Collections.<RegionReplacerDataSource.Replacement>emptyList(), _meta);
        PartitionableDataSource<Object> result = none.replaceRegion(offset, length, source, handler);
        // When the empty replacer itself comes back, this constant source is returned in its
        // place.
        return result == none ? this : result;
    }

    @Override
    public String toString()
    {
        // Decodes with the stored charset name.
        return new String(_value, Charset.forName(_charset));
    }

    private final DataSourceMetaData _meta;
    private final byte[] _value;
    private final String _charset;
    private static final long serialVersionUID = 1L;
}
