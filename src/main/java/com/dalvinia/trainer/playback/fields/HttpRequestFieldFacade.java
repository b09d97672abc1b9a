/*
 * Presents a transaction's recorded HTTP request as a tree of fields and sends source changes back
 * to the transaction's request data source. The constructors first work out the bytes to parse
 * with recordedBytes: the constant bytes of an already configured source, otherwise the request's
 * own bytes. The two overrides then read and write the transaction's request source. When the
 * transaction has no source yet, reading it gives a fixed source over those recorded bytes.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;

/**
 * The fields of a transaction's recorded request; setting a field's source changes the
 * transaction's request source.
 */
public class HttpRequestFieldFacade extends HttpMessageFieldFacade
{
    public HttpRequestFieldFacade(HttpTransaction txn)
    {
        // Without a registry, the one from a fresh default ParserRegistryConfiguration is used.
        this(txn, new ParserRegistryConfiguration().getParserRegistry());
    }

    public HttpRequestFieldFacade(HttpTransaction txn, ParserRegistry parsers)
    {
        // recordedBytes has to be static because it runs before the superclass constructor, when
        // _txn is not yet set.
        super(recordedBytes(txn), txn.getRequest().getSpecifiedTextCharsetName(), parsers, txn.getParserPreferences(), "request");
        _txn = txn;
    }

    public HttpTransaction getTransaction()
    {
        return _txn;
    }

    public UrlFieldFacade getUrl()
    {
        // The cast relies on the component named "URL" having been built as a UrlFieldFacade.
        return (UrlFieldFacade)getComponents().get("URL");
    }

    @Override
    PartitionableDataSource<Object> getMessageSource()
    {
        RequestDataSource source = _txn.getRequestDataSource();
        // An existing request source is returned as it is, so edits act on the transaction's own
        // source.
        if (source != null)
            return source;
        // With no source, a new FixedValueSource authored as Recorded is built on every call and
        // is not stored on the transaction.
        return new FixedValueSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), getRecordedBytes(),
            getCharsetName());
    }

    @Override
    void setMessageSource(PartitionableDataSource<Object> source)
    {
        // Only RequestDataSource instances are accepted; any other source fails the cast with
        // ClassCastException.
        _txn.setRequestDataSource((RequestDataSource)source);
    }

    /** The recorded request: the constant bytes of the request source, else the request's bytes. */
    static byte[] recordedBytes(HttpTransaction txn)
    {
        RequestDataSource source = txn.getRequestDataSource();
        // A constant source's bytes are checked first, then the base source of a region replacer;
        // the transaction's request bytes are used only when neither applies.
        if (source instanceof ConstantDataSource)
            return ((ConstantDataSource<?>)source).getBytes();
        if (source instanceof IConstantRegionReplacerDataSource)
            return ((IConstantRegionReplacerDataSource<?>)source).getBaseSource().getBytes();
        return txn.getRequest().toBytes();
    }

    private final HttpTransaction _txn;
}
