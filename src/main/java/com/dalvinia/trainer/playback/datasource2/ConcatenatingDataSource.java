/*
 * Joins the byte values of an ordered list of sources into one buffer at replay time, skipping any
 * that yield nothing. The element list is copied and frozen when the source is built.
 * replaceReferences rebuilds the source only when some element changes, and records the result in
 * the replacement context, so a later visit of the same instance gets the recorded answer.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The values of several sources one after the other.
 */
public class ConcatenatingDataSource implements CompoundDataSource<Object>
{
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ConcatenatingDataSource(DataSourceInitializer init, Collection<? extends DataSource> elements)
    {
        // The raw collection is cast unchecked, so every element is taken to accept any
        // implementation object; the metadata is stamped now by the initializer.
        this(init.createMetaData(), (Collection<? extends DataSource<Object>>)elements);
    }

    private ConcatenatingDataSource(DataSourceMetaData meta, Collection<? extends DataSource<Object>> elements)
    {
        _meta = meta;
        // Copying first means later changes to the caller's collection don't alter this source.
        _elements = Collections.unmodifiableList(new ArrayList<DataSource<Object>>(elements));
    }

    public ByteBuffer getValue(Object implementation)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (DataSource<Object> element : _elements)
        {
            ByteBuffer value = element.getValue(implementation);
            // A null element value contributes nothing instead of failing the whole concatenation.
            if (value == null)
                continue;
            byte[] bytes = new byte[value.remaining()];
            // Reading a duplicate leaves each element's buffer at its position.
            value.duplicate().get(bytes);
            out.write(bytes, 0, bytes.length);
        }
        // With no elements, or only null values, the result is an empty buffer, never null.
        return ByteBuffer.wrap(out.toByteArray()).asReadOnlyBuffer();
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Collection<DataSource<?>> getElements()
    {
        return (Collection)_elements;
    }

    public List<DataSource<Object>> getReferences()
    {
        return _elements;
    }

    @Override
    public DataSource<Object> replaceReferences(DataSourceReplacementContext context)
    {
        // If the context maps this source itself elsewhere, that answer is used and the elements
        // are not visited.
        DataSource<Object> self = context.replace(this);
        if (self != this)
            return self;
        List<DataSource<Object>> list = new ArrayList<DataSource<Object>>(_elements.size());
        boolean changed = false;
        for (DataSource<Object> element : _elements)
        {
            DataSource<Object> replaced = element.replaceReferences(context);
            changed |= replaced != element;
            // An element that the context removes (null) is dropped from the rebuilt list: with
            // elements a, b and c and b removed, the result joins a and c.
            if (replaced != null)
                list.add(replaced);
        }
        // The same instance is kept when nothing changed, as the replaceReferences contract asks;
        // a rebuilt source keeps the original metadata.
        return context.record(this, changed ? new ConcatenatingDataSource(_meta, list) : this);
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (DataSource<Object> element : _elements)
            text.append(text.length() == 0 ? "" : " + ").append(element);
        return text.toString();
    }

    private final DataSourceMetaData _meta;
    private final List<DataSource<Object>> _elements;
    private static final long serialVersionUID = 1L;
}
