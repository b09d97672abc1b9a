/*
 * Holds a user's regular expression and builds a regex Parser from it. The expression is compiled
 * on construction only to reject an invalid one early; the source string is what is kept, compared
 * and hashed.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import java.util.regex.Pattern;

import com.webperfcenter.util.TextFactory;

/**
 * A user's regular expression parser.
 *
 * @throws java.util.regex.PatternSyntaxException from the constructor when the pattern is invalid
 */
public class UserDefinedRegexParserConfiguration implements ParserConfiguration
{
    public UserDefinedRegexParserConfiguration(String pattern)
    {
        // The result is discarded: compiling only validates the pattern, and Parser compiles it
        // again in construct.
        Pattern.compile(pattern);
        _pattern = pattern;
    }

    public String getPattern()
    {
        return _pattern;
    }

    public Parser construct()
    {
        // With no delimiters and a pattern, the Parser always takes the regex path.
        return new Parser(getName(), this, null, (byte)0, _pattern);
    }

    public String getName()
    {
        return TextFactory.getText("UserDefinedRegexParserConfiguration.name");
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UserDefinedRegexParserConfiguration && ((UserDefinedRegexParserConfiguration)o)._pattern.equals(_pattern);
    }

    @Override
    public int hashCode()
    {
        return _pattern.hashCode();
    }

    private final String _pattern;
    private static final long serialVersionUID = 1L;
}
