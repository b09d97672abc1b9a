/*
 * Builds a Set-Cookie header value from one optional source per component, emitting them in enum
 * order, each with its literal prefix. Editing never mutates: setComponent and setDelete return
 * copies that share the metadata and the part sources. The deletion flag overrides the value and
 * expiry parts with fixed text but keeps the stored sources, so clearing the flag brings them
 * back. getValue, toString and the label lookup all work from the same parts map.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;

/**
 * A Set-Cookie value assembled from a source per part (name, value, path, domain, expires); a
 * deleting cookie has an empty value and an expiry in the past.
 */
public class CookieAssemblyDataSource implements CompoundDataSource<Object>, LabeledDataSource
{
    public enum Component
    {
        /**
         * Declaration order is output order; the prefix is the literal text placed before a part
         * that is present.
         */
        NAME(""), VALUE("="), PATH("; path="), DOMAIN("; domain="), EXPIRES("; expires=");

        Component(String prefix)
        {
            _prefix = prefix;
        }

        private final String _prefix;
    }

    @SuppressWarnings("rawtypes")
    public CookieAssemblyDataSource(DataSourceInitializer init, DataSource name, DataSource value, DataSource path,
        DataSource domain, DataSource expires)
    {
        _meta = init.createMetaData();
        put(Component.NAME, name);
        put(Component.VALUE, value);
        put(Component.PATH, path);
        put(Component.DOMAIN, domain);
        put(Component.EXPIRES, expires);
    }

    /**
     * Shallow copy: the parts map is new, but the part sources are shared with the original.
     */
    private CookieAssemblyDataSource(CookieAssemblyDataSource from)
    {
        _meta = from._meta;
        _parts.putAll(from._parts);
        _delete = from._delete;
    }

    @SuppressWarnings("unchecked")
    private void put(Component component, @SuppressWarnings("rawtypes") DataSource source)
    {
        // A null source removes the component, so it is left out of the output rather than
        // rendered empty.
        if (source == null)
            _parts.remove(component);
        else
            _parts.put(component, source);
    }

    public DataSource<Object> getComponent(Component component)
    {
        return _parts.get(component);
    }

    @SuppressWarnings("rawtypes")
    public CookieAssemblyDataSource setComponent(Component component, DataSource source)
    {
        // Works on a copy, so this instance stays unchanged.
        CookieAssemblyDataSource copy = new CookieAssemblyDataSource(this);
        copy.put(component, source);
        return copy;
    }

    public boolean isDelete()
    {
        return _delete;
    }

    public CookieAssemblyDataSource setDelete(boolean delete)
    {
        CookieAssemblyDataSource copy = new CookieAssemblyDataSource(this);
        copy._delete = delete;
        return copy;
    }

    /** The Set-Cookie value as one concatenation of constant separators and the parts' sources. */
    public DataSource<Object> getConcatenation()
    {
        // The constant pieces are credited to this source's author but get fresh metadata on each
        // call.
        DataSourceInitializer init = DataSourceInitializer.createNewContext(_meta.getAuthor());
        List<DataSource<Object>> list = new ArrayList<DataSource<Object>>();
        // For name sid, value 42 and path / the pieces are sid, =, 42, ; path=, / which give
        // sid=42; path=/.
        for (Component component : Component.values())
        {
            DataSource<Object> part = _parts.get(component);
            // When deleting, the value part becomes a bare equals sign even if a value source is
            // set, and the expires part becomes a fixed past date even if no expiry source is set;
            // path and domain still come from their sources.
            if (component == Component.VALUE && _delete)
                list.add(new FixedValueSource(init, "="));
            else if (component == Component.EXPIRES && _delete)
                list.add(new FixedValueSource(init, Component.EXPIRES._prefix + "Thu, 01 Jan 1970 00:00:00 GMT"));
            else if (part != null)
            {
                // The name has an empty prefix, so no empty constant is added before it.
                if (component._prefix.length() > 0)
                    list.add(new FixedValueSource(init, component._prefix));
                list.add(part);
            }
        }
        return new ConcatenatingDataSource(init, list);
    }

    public ByteBuffer getValue(Object implementation)
    {
        // The concatenation is rebuilt on every call, so its constant pieces are created again
        // each time.
        return getConcatenation().getValue(implementation);
    }

    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    public List<DataSource<Object>> getReferences()
    {
        // A fresh list in component order, holding only the parts that are set; the deletion
        // overrides are not listed.
        return new ArrayList<DataSource<Object>>(_parts.values());
    }

    public String getLabelForChild(DataSource<?> child)
    {
        // Matches by identity and returns the lower-case component name, e.g. path. A child set
        // for two components gets the first in enum order, and a source that is not a part gets
        // null.
        for (Map.Entry<Component, DataSource<Object>> e : _parts.entrySet())
            if (e.getValue() == child)
                return e.getKey().name().toLowerCase();
        return null;
    }

    @Override
    public DataSource<Object> replaceReferences(DataSourceReplacementContext context)
    {
        DataSource<Object> self = context.replace(this);
        if (self != this)
            return self;
        // The copy starts with the old parts and each is overwritten by its replacement; a part
        // replaced by null is removed through put.
        CookieAssemblyDataSource copy = new CookieAssemblyDataSource(this);
        boolean changed = false;
        for (Map.Entry<Component, DataSource<Object>> e : _parts.entrySet())
        {
            DataSource<Object> replaced = e.getValue().replaceReferences(context);
            changed |= replaced != e.getValue();
            copy.put(e.getKey(), replaced);
        }
        // The unchanged instance is kept when no part changed, and the outcome is recorded for
        // later visits of this source.
        return context.record(this, changed ? copy : this);
    }

    /** The description: the Set-Cookie value with each part's description in its place. */
    @Override
    public String toString()
    {
        // Follows the order and deletion rules of getConcatenation, so the text mirrors the value,
        // with each part's own description in place of its bytes.
        StringBuilder text = new StringBuilder();
        for (Component component : Component.values())
        {
            DataSource<Object> part = _parts.get(component);
            if (component == Component.VALUE && _delete)
                text.append("=");
            else if (component == Component.EXPIRES && _delete)
                text.append(Component.EXPIRES._prefix).append("Thu, 01 Jan 1970 00:00:00 GMT");
            else if (part != null)
                text.append(component._prefix).append(part);
        }
        return text.toString();
    }

    private final DataSourceMetaData _meta;
    /**
     * Keyed by component, so iteration always follows enum order, whatever order the parts were
     * set in.
     */
    private final EnumMap<Component, DataSource<Object>> _parts = new EnumMap<Component, DataSource<Object>>(Component.class);
    /**
     * Not final only so that setDelete can set it on a fresh copy.
     */
    private boolean _delete;
    private static final long serialVersionUID = 1L;
}
