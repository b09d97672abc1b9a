/*
 * Holds the built-in parsers and an ordered list of content-type rules. register appends a rule,
 * and getParser returns the parser of the first rule whose pattern is found in the content type.
 * userSelectableParsers builds a fresh set on each call, including new user parsers with default
 * settings.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;


/**
 * The parsers that split field contents into sub-fields, and which one applies to a content type.
 */
public class ParserRegistry
{
    /** Form fields: &amp;-separated name=value pairs. */
    public static final Parser FORM_FIELDS = new Parser("FormFields", null, new byte[] { '&' }, (byte)'=', null);
    /** Cookies: ;-separated name=value pairs. */
    public static final Parser COOKIES = new Parser("Cookies", null, new byte[] { ';' }, (byte)'=', null);
    /** Leaves the content whole. */
    public static final Parser NONE = new Parser("None", null, null, (byte)0, null);

    /** The parsers a user can pick for a field. */
    public static Set<Parser> userSelectableParsers()
    {
        // The LinkedHashSet keeps insertion order. The two user parsers are new objects on each
        // call, but they equal earlier ones through their configurations.
        Set<Parser> parsers = new LinkedHashSet<Parser>();
        parsers.add(FORM_FIELDS);
        parsers.add(NONE);
        parsers.add(new UserDefinedNvpParserConfiguration(new byte[] { '&' }, (byte)'=').construct());
        parsers.add(new UserDefinedRegexParserConfiguration("([^&=]+)=([^&]*)").construct());
        return parsers;
    }

    /** Uses <code>parser</code> for contents whose type matches the pattern (rules added first win). */
    public void register(Pattern content_type, Parser parser)
    {
        // Pattern does not override equals, so registering the same regex twice adds two separate
        // rules.
        _by_content_type.put(content_type, parser);
    }

    /** The parser for a body of the given content type; null when none applies. */
    public Parser getParser(String content_type)
    {
        if (content_type == null)
            return null;
        for (Map.Entry<Pattern, Parser> e : _by_content_type.entrySet())
            if (e.getKey().matcher(content_type).find())
                return e.getValue();
        return null;
    }

    private final Map<Pattern, Parser> _by_content_type = new LinkedHashMap<Pattern, Parser>();
}
