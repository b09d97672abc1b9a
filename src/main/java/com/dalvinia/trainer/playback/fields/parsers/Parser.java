/*
 * Splits a byte range into sub-field position quadruples, either by regular expression or by
 * scanning for delimiter bytes. Each parser is fixed at construction, and parse builds a fresh
 * list on every call. Equality is by name and configuration. User parsers that share a name are
 * therefore told apart by their settings, while built-in parsers, whose configuration is null,
 * match on name alone.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a field's bytes into named sub-fields: name/value pairs between delimiters, or the
 * matches of a regular expression (group 1 the value, or groups 1 and 2 the name and the value).
 * Each sub-field is given as {name offset, name length, value offset, value length}; a length of
 * -1 means no name.
 */
public class Parser implements Serializable
{
    /**
     * When regex is not null it takes precedence over the delimiters in parse. The pattern is
     * compiled here, so an invalid one fails at construction.
     */
    Parser(String name, ParserConfiguration configuration, byte[] field_delimiters, byte nvp_delimiter, String regex)
    {
        _name = name;
        _configuration = configuration;
        _field_delimiters = field_delimiters;
        _nvp_delimiter = nvp_delimiter;
        _regex = regex == null ? null : Pattern.compile(regex);
    }

    /** The configuration a user-configured parser was built from; null for the built-in parsers. */
    public ParserConfiguration getConfiguration()
    {
        return _configuration;
    }

    public String getName()
    {
        return _name;
    }

    /** The sub-fields of data[offset, offset+length), offsets relative to data. */
    public List<int[]> parse(byte[] data, int offset, int length)
    {
        List<int[]> fields = new ArrayList<int[]>();
        if (_regex != null)
        {
            // ISO-8859-1 maps each byte to exactly one char, so a match position in the string
            // plus offset is a byte index into data: a match at char 4 with offset 10 is byte 14.
            Matcher m = _regex.matcher(new String(data, offset, length, StandardCharsets.ISO_8859_1));
            while (m.find())
            {
                // m.start(2) is -1 when group 2 took no part in the match. In that case only group
                // 1, if it matched, gives a value, which has no name.
                if (m.groupCount() >= 2 && m.start(2) >= 0)
                    fields.add(new int[] { offset + m.start(1), m.end(1) - m.start(1), offset + m.start(2), m.end(2) - m.start(2) });
                else if (m.groupCount() >= 1 && m.start(1) >= 0)
                    fields.add(new int[] { 0, -1, offset + m.start(1), m.end(1) - m.start(1) });
            }
            return fields;
        }
        // Without delimiters, as in the built-in NONE parser, there are no sub-fields.
        if (_field_delimiters == null)
            return fields;
        int start = offset, end = offset + length;
        // i runs one past end so that the last entry, which has no trailing delimiter, is closed
        // at end.
        for (int i = offset; i <= end; i++)
        {
            if (i < end && !isFieldDelimiter(data[i]))
                continue;
            int s = start;
            // Leading spaces are skipped, and an entry that is empty or all spaces is dropped.
            while (s < i && data[s] == ' ')
                s++;
            if (s < i)
            {
                int eq = s;
                // Only the first name/value delimiter splits, so later ones stay in the value.
                // With & and =, the input a=1&b&c=x=y gives {0,1,2,1}, {4,1,5,0} and {6,1,8,3}.
                while (eq < i && data[eq] != _nvp_delimiter)
                    eq++;
                if (eq < i)
                    fields.add(new int[] { s, eq - s, eq + 1, i - eq - 1 });
                else
                    fields.add(new int[] { s, i - s, i, 0 });
            }
            start = i + 1;
        }
        return fields;
    }

    private boolean isFieldDelimiter(byte b)
    {
        for (byte d : _field_delimiters)
            if (d == b)
                return true;
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Parser))
            return false;
        Parser p = (Parser)o;
        // Built-in parsers have a null configuration, so two of them are equal when their names
        // match.
        return p._name.equals(_name) && (_configuration == null ? p._configuration == null : _configuration.equals(p._configuration));
    }

    @Override
    public int hashCode()
    {
        // Hashing by name alone agrees with equals, because equal parsers always share a name.
        return _name.hashCode();
    }

    @Override
    public String toString()
    {
        return _name;
    }

    private final String _name;
    private final ParserConfiguration _configuration;
    private final byte[] _field_delimiters;
    private final byte _nvp_delimiter;
    private final Pattern _regex;
    private static final long serialVersionUID = 1L;
}
