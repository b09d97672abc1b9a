/*
 * Computes a value by asking one child source for its bytes and passing them through a Transform.
 * Metadata comes from the initializer once. The private constructor carries that metadata into
 * rebuilt copies, so a source rewritten by replaceReferences keeps its author.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

/**
 * Another source's value passed through a transform.
 */
public class TransformedDataSource implements CompoundDataSource<Object>
{
    public TransformedDataSource(DataSourceInitializer init, DataSource<Object> source, Transform transform)
    {
        this(init.createMetaData(), source, transform);
    }

    private TransformedDataSource(DataSourceMetaData meta, DataSource<Object> source, Transform transform)
    {
        _meta = meta;
        _source = source;
        _transform = transform;
    }

    public ByteBuffer getValue(Object implementation)
    {
        ByteBuffer value = _source.getValue(implementation);
        // A missing child value stays missing; the transform is never called with null.
        if (value == null)
            return null;
        try
        {
            // The transform gets a read-only view, so it cannot write into the child's buffer, and
            // its result is made read-only for callers.
            return _transform.transform(value.asReadOnlyBuffer()).asReadOnlyBuffer();
        }
        catch (TransformationException e)
        {
            // Failures become unchecked, prefixed with the transform's name, e.g. "MD5: ...".
            throw new IllegalStateException(_transform.getName() + ": " + e.getMessage(), e);
        }
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public DataSource<Object> getTransformedSource()
    {
        return _source;
    }

    public Transform getTransformation()
    {
        return _transform;
    }

    public List<DataSource<Object>> getReferences()
    {
        return Collections.singletonList(_source);
    }

    @Override
    public DataSource<Object> replaceReferences(DataSourceReplacementContext context)
    {
        // A substitution of this whole node by the context wins over rewriting the child.
        DataSource<Object> self = context.replace(this);
        if (self != this)
            return self;
        DataSource<Object> source = _source.replaceReferences(context);
        // Without its child there is nothing to transform, so the whole node is removed.
        if (source == null)
            return context.record(this, null);
        // Rebuilt only when the child changed, reusing the metadata and the transform.
        return context.record(this, source == _source ? this : new TransformedDataSource(_meta, source, _transform));
    }

    @Override
    public String toString()
    {
        return _transform.getName() + "(" + _source + ")";
    }

    private final DataSourceMetaData _meta;
    private final DataSource<Object> _source;
    private final Transform _transform;
    private static final long serialVersionUID = 1L;
}
