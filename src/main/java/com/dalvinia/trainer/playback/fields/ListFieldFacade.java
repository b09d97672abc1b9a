/*
 * A field whose value is split into an ordered list of child fields, filled in through add;
 * whether it respects parser preferences depends on the package-set _parsable flag, which starts
 * as false.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.List;

/**
 * A field made of a sequence of sub-fields (path segments, query fields, headers...).
 */
public class ListFieldFacade extends BaseBinaryFieldFacade
{
    public ListFieldFacade(HttpMessageFieldFacade root, FieldFacade parent, String name, String identity, int offset, int length,
        boolean url_encoded, FieldType... types)
    {
        super(root, parent, name, identity, offset, length, url_encoded, types);
    }

    @Override
    public List<? extends FieldFacade> getChildren()
    {
        return _children;
    }

    @Override
    public boolean respectsParserPreferences()
    {
        // This is false unless package code sets _parsable.
        return _parsable;
    }

    void add(FieldFacade child)
    {
        _children.add(child);
    }

    /**
     * Children are kept in the order add was called, and getChildren returns this list itself.
     */
    final List<FieldFacade> _children = new ArrayList<FieldFacade>();
    boolean _parsable;
}
