/*
 * Base of all fields. It holds the parent, display name, local identity and types given at
 * construction. Its defaults are meant for subclasses to override: no children, no byte region,
 * any DataSource accepted, and parser preferences ignored.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * Name, parent and types of a field.
 */
public abstract class BaseFieldFacade implements FieldFacade
{
    protected BaseFieldFacade(FieldFacade parent, String name, String identity, FieldType... types)
    {
        _parent = parent;
        _name = name;
        _identity = identity;
        // Arrays.asList gives a fixed-size list backed by the types array, and getTypes returns it
        // as is.
        _types = Arrays.asList(types);
    }

    /** The field as bytes of its message; null when it has no bytes of its own. */
    public BaseBinaryFieldFacade asBinaryField()
    {
        return null;
    }

    public FieldFacade getParent()
    {
        return _parent;
    }

    public List<? extends FieldFacade> getChildren()
    {
        // A field is a leaf by default; container subclasses return their parts.
        return Collections.emptyList();
    }

    public String getDisplayName()
    {
        return _name;
    }

    public String getLocalIdentity()
    {
        return _identity;
    }

    public Collection<FieldType> getTypes()
    {
        return _types;
    }

    public boolean isType(FieldType type)
    {
        return _types.contains(type);
    }

    @SuppressWarnings("rawtypes")
    public Class<? extends DataSource> getSupportedDataSourceType()
    {
        // Any source type is accepted unless a subclass narrows it.
        return DataSource.class;
    }

    public boolean respectsParserPreferences()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    private final FieldFacade _parent;
    private final String _name;
    private final String _identity;
    private final List<FieldType> _types;
}
