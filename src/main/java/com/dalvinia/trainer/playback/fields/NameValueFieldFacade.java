/*
 * A name/value pair built from offsets into the root's recorded bytes. Its display name is the
 * decoded, trimmed name text, and its two children are a "name" field and a "value" list field
 * whose own children are the sub-fields of the value.
 */
package com.dalvinia.trainer.playback.fields;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * A name/value pair (header, query or form field, cookie); its children are the name and the value.
 */
public class NameValueFieldFacade extends BaseBinaryFieldFacade
{
    /** The display name of the value part. */
    public static final String NAME_OF_VALUE = "value";

    NameValueFieldFacade(HttpMessageFieldFacade root, FieldFacade parent, String identity, int[] nv, int offset, int length,
        boolean url_encoded, FieldType... types)
    {
        // The pair itself is built with url_encoded false; the flag goes to the name and value
        // parts instead.
        super(root, parent, decodeName(root, nv, url_encoded), identity, offset, length, false, types);
        // nv holds name offset, name length, value offset and value length; for "a=bc" starting at
        // 10 it is {10, 1, 12, 2}. A negative name length means there is no name and is clamped to
        // 0 here.
        _name = new BaseBinaryFieldFacade(root, this, "name", identity + "/name", nv[0], Math.max(nv[1], 0), url_encoded, FieldType.Name);
        _value = new ListFieldFacade(root, this, NAME_OF_VALUE, identity + "/value", nv[2], nv[3], url_encoded, FieldType.Value);
    }

    public FieldFacade getName()
    {
        return _name;
    }

    public ListFieldFacade getNaturalValue()
    {
        return _value;
    }

    /** The sub-fields of the value (cookies of a Cookie header...). */
    public List<? extends FieldFacade> getNaturalChildren()
    {
        return _value.getChildren();
    }

    @Override
    public List<? extends FieldFacade> getChildren()
    {
        // A new two-element list, name first, is built on every call.
        return Arrays.asList(_name, _value);
    }

    private static String decodeName(HttpMessageFieldFacade root, int[] nv, boolean url_encoded)
    {
        // A negative name length, as for a value with no name, gives an empty display name.
        if (nv[1] < 0)
            return "";
        // The name bytes are copied out of the recorded bytes, URL-decoded if needed, decoded with
        // the root's charset and trimmed.
        byte[] raw = Arrays.copyOfRange(root.getRecordedBytes(), nv[0], nv[0] + nv[1]);
        return new String(url_encoded ? decode(raw) : raw, Charset.forName(root.getCharsetName())).trim();
    }

    private final BaseBinaryFieldFacade _name;
    private final ListFieldFacade _value;
}
