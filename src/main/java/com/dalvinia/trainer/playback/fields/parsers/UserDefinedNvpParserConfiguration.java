/*
 * Holds a name/value parser's delimiters and builds the matching Parser. Equality by the delimiter
 * bytes lets a stored preference recognise the same settings. The delimiter array is copied on the
 * way in and on the way out, so changes to a caller's array do not reach it.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import java.util.Arrays;

import com.webperfcenter.util.TextFactory;

/**
 * A user's name/value parser: the bytes that separate entries, and the byte between a name and
 * its value.
 */
public class UserDefinedNvpParserConfiguration implements ParserConfiguration
{
    public UserDefinedNvpParserConfiguration(byte[] field_delimiters, byte nvp_delimiter)
    {
        _field_delimiters = field_delimiters.clone();
        _nvp_delimiter = nvp_delimiter;
    }

    public byte[] getFieldDelimiters()
    {
        return _field_delimiters.clone();
    }

    public byte getNvpDelimiter()
    {
        return _nvp_delimiter;
    }

    public Parser construct()
    {
        // The parser gets this object as its configuration and shares its array; neither class
        // changes the array.
        return new Parser(getName(), this, _field_delimiters, _nvp_delimiter, null);
    }

    public String getName()
    {
        // Every instance gives the same localised name, so parsers built from different settings
        // are told apart by their configuration.
        return TextFactory.getText("UserDefinedNvpParserConfiguration.name");
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UserDefinedNvpParserConfiguration && ((UserDefinedNvpParserConfiguration)o)._nvp_delimiter == _nvp_delimiter
            && Arrays.equals(((UserDefinedNvpParserConfiguration)o)._field_delimiters, _field_delimiters);
    }

    @Override
    public int hashCode()
    {
        // Built from the same fields as equals, so equal configurations hash alike.
        return Arrays.hashCode(_field_delimiters) + _nvp_delimiter;
    }

    private final byte[] _field_delimiters;
    private final byte _nvp_delimiter;
    private static final long serialVersionUID = 1L;
}
