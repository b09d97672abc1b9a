package com.dalvinia.trainer.playback.fields.parsers;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Builds the parser registry: the built-in rule for form posts, then the parsers of the detection
 * rules. A rule's parser is given by the properties <code>parser</code> ("nvp" or "regex"),
 * <code>parser.field_delimiters</code> and <code>parser.nvp_delimiter</code>, or
 * <code>search.pattern</code>, for contents matching <code>content_type.pattern</code>.
 */
public class ParserRegistryConfiguration
{
    public ParserRegistryConfiguration()
    {
        this(new Properties[0]);
    }

    public ParserRegistryConfiguration(Properties... rules)
    {
        _registry.register(Pattern.compile("application/x-www-form-urlencoded", Pattern.CASE_INSENSITIVE), ParserRegistry.FORM_FIELDS);
        for (Properties rule : rules)
        {
            Parser parser = loadParser(rule);
            if (parser != null)
                _registry.register(Pattern.compile(rule.getProperty("content_type.pattern", ".")), parser);
        }
    }

    public ParserRegistry getParserRegistry()
    {
        return _registry;
    }

    /**
     * The parser a rule's properties describe; null when they describe none.
     *
     * @throws IllegalArgumentException when the parser settings are invalid
     */
    public static Parser loadParser(Properties props)
    {
        String kind = props.getProperty("parser");
        if (kind == null || kind.trim().isEmpty())
            return null;
        if ("nvp".equals(kind.trim()))
        {
            String nvp = props.getProperty("parser.nvp_delimiter", "=");
            if (nvp.isEmpty())
                throw new IllegalArgumentException("parser.nvp_delimiter is empty");
            return new UserDefinedNvpParserConfiguration(props.getProperty("parser.field_delimiters", "&").getBytes(), nvp.getBytes()[0]).construct();
        }
        if ("regex".equals(kind.trim()))
        {
            String pattern = props.getProperty("search.pattern");
            if (pattern == null)
                throw new IllegalArgumentException("search.pattern is missing");
            return new UserDefinedRegexParserConfiguration(pattern).construct();
        }
        throw new IllegalArgumentException("parser: " + kind);
    }

    private final ParserRegistry _registry = new ParserRegistry();
}
