/*
 * Pairs an extractor with the source whose value stands for the extracted result. The value and
 * the child reference both go to the inner source. The extractor is reached through getExtractor
 * and through findExtractors, which walks compound sources so that extractors nested anywhere in a
 * tree are gathered.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import com.dalvinia.net.http.extractor.HttpExtractor;

/**
 * A value extracted from a response: the extractor, run on the response by the replay (see
 * {@link #findExtractors}), sets user variables, and <code>source</code> (reading those variables)
 * gives the value.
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
        // This only reads the inner source; the extractor is not run here.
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

    /** The description: what the extractor takes from the response. */
    @Override
    public String toString()
    {
        // Uses the extractor's description, not the inner source's.
        return _extractor.getDescription();
    }

    /** Adds the extractors embedded in the source, or in the sources it is made from, to the list. */
    public static void findExtractors(DataSource<?> source, List<HttpExtractor> extractors)
    {
        // This is not an else: an extractor source is also compound, so its inner source is
        // searched too, and nested extractors are collected depth-first. There is no identity set
        // here, so an extractor reached by two paths is added twice; a null source adds nothing.
        if (source instanceof EmbeddedExtractorDataSource)
            extractors.add(((EmbeddedExtractorDataSource)source)._extractor);
        if (source instanceof CompoundDataSource)
            for (DataSource<?> reference : ((CompoundDataSource<?>)source).getReferences())
                findExtractors(reference, extractors);
    }

    private final DataSourceMetaData _meta;
    private final HttpExtractor _extractor;
    private final DataSource<Object> _source;
    private static final long serialVersionUID = 1L;
}
