package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import com.dalvinia.net.http.extractor.HttpExtractor;

/**
 * A value extracted from a response: the extractor, run on the response by the replay, sets user
 * variables, and <code>source</code> (reading those variables) gives the value.
 */
public class EmbeddedExtractorDataSource implements CompoundDataSource<Object>
{
    @SuppressWarnings("unchecked")
    public EmbeddedExtractorDataSource(DataSourceInitializer init, HttpExtractor extractor, @SuppressWarnings("rawtypes") DataSource source)
    {
        _meta = init.createMetaData();
        _extractor = extractor;
        _source = source;
    }

    public ByteBuffer getValue(Object implementation)
    {
        return _source.getValue(implementation);
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public HttpExtractor getExtractor()
    {
        return _extractor;
    }

    public DataSource<Object> getSource()
    {
        return _source;
    }

    public List<DataSource<Object>> getReferences()
    {
        return Collections.singletonList(_source);
    }

    private final DataSourceMetaData _meta;
    private final HttpExtractor _extractor;
    private final DataSource<Object> _source;
    private static final long serialVersionUID = 1L;
}
