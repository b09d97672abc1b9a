/*
 * Groups named sub-fields in an insertion-ordered map that the message parser fills directly. The
 * field itself is a byte range that is never URL-encoded.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A field made of named parts (a URL's host and path, a message's headers and body...).
 */
public class ComponentFieldFacade extends BaseBinaryFieldFacade
{
    public ComponentFieldFacade(HttpMessageFieldFacade root, FieldFacade parent, String name, String identity, int offset, int length,
        FieldType... types)
    {
        super(root, parent, name, identity, offset, length, false, types);
    }

    public Map<String, FieldFacade> getComponents()
    {
        return _components;
    }

    @Override
    public List<? extends FieldFacade> getChildren()
    {
        // Copies the values in insertion order, so the returned list does not change when the map
        // later changes.
        return new ArrayList<FieldFacade>(_components.values());
    }

    final Map<String, FieldFacade> _components = new LinkedHashMap<String, FieldFacade>();
}
