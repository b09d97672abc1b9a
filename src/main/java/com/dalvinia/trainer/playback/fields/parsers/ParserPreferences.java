/*
 * Maps each field's local identity to a stored parser choice. A Preference keeps the parser's name
 * and, for user parsers, its configuration, rather than the Parser itself. setPreferredParser
 * records or clears a choice, and getPreferredParser rebuilds a parser from it on demand through
 * Preference.restore. The copy constructor gives an independent map that shares the same
 * Preference objects.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * The parsers the user picked for fields of one transaction, by the fields' identities.
 */
public class ParserPreferences implements Serializable
{
    /** A stored choice: a built-in parser by name, or a user parser by its configuration. */
    public static class Preference implements Serializable
    {
        Preference(Parser parser)
        {
            _name = parser.getName();
            _configuration = parser.getConfiguration();
        }

        /**
         * A configuration always wins and builds a new parser. Otherwise the name is looked up
         * first in available and then in the user-selectable set. Null means no parser of that
         * name was found.
         */
        Parser restore(Set<Parser> available)
        {
            if (_configuration != null)
                return _configuration.construct();
            for (Parser p : available)
                if (p.getName().equals(_name))
                    return p;
            for (Parser p : ParserRegistry.userSelectableParsers())
                if (p.getName().equals(_name))
                    return p;
            return null;
        }

        private final String _name;
        private final ParserConfiguration _configuration;
        private static final long serialVersionUID = 1L;
    }

    public ParserPreferences()
    {
    }

    /**
     * A null copy gives empty preferences.
     */
    public ParserPreferences(ParserPreferences copy)
    {
        if (copy != null)
            _preferences.putAll(copy._preferences);
    }

    /** The stored choice for the field, or null when it uses the default parser. */
    public Preference peekPreferredParser(FieldFacade field)
    {
        // The map is keyed by getLocalIdentity, so fields with the same identity share one choice.
        return _preferences.get(field.getLocalIdentity());
    }

    /** The parser picked for the field (looked up among <code>available</code> first); null for the default. */
    public Parser getPreferredParser(FieldFacade field, Set<Parser> available)
    {
        Preference preference = peekPreferredParser(field);
        return preference == null ? null : preference.restore(available);
    }

    /** A null parser returns the field to the default parser. */
    public void setPreferredParser(FieldFacade field, Parser parser)
    {
        if (parser == null)
            _preferences.remove(field.getLocalIdentity());
        else
            _preferences.put(field.getLocalIdentity(), new Preference(parser));
    }

    private final Map<String, Preference> _preferences = new HashMap<String, Preference>();
    private static final long serialVersionUID = 1L;
}
