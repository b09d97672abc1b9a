/*
 * Holds named families of rules that each say a field named one way in a response supplies a field
 * named another way in a later request, either by exact names or by regular expressions, both
 * ignoring case. Rules are made only through addRule, which files each rule under its family, and
 * removeRule drops a family once it is empty. areEquivalent is the check used by detection, and
 * FieldAssignmentDetectorContext loads and saves the families.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Families of rules saying that a field named one way in a response is the field named another
 * way in a later request (exactly, or by regular expressions).
 */
public class FieldNameEquivalencyContext
{
    /** One rule: a response field name (source) and the request field name (destination). */
    public static class EquivalencyRule
    {
        /**
         * Only addRule creates rules, so every rule is in the list of its family.
         */
        EquivalencyRule(String family, String source, String destination, boolean regex)
        {
            _family = family;
            _source = source;
            _destination = destination;
            _regex = regex;
        }

        public String getFamily()
        {
            return _family;
        }

        public String getSourceValue()
        {
            return _source;
        }

        /**
         * Source, destination and regex flag can be edited in place; the family is final, so the
         * rule stays in its list.
         */
        public void setSourceValue(String source)
        {
            _source = source;
        }

        public String getDestinationValue()
        {
            return _destination;
        }

        public void setDestinationValue(String destination)
        {
            _destination = destination;
        }

        public boolean isRegex()
        {
            return _regex;
        }

        public void setRegex(boolean regex)
        {
            _regex = regex;
        }

        boolean matches(String source_name, String destination_name)
        {
            if (!_regex)
                return _source.equalsIgnoreCase(source_name) && _destination.equalsIgnoreCase(destination_name);
            // Both patterns are compiled on every call and must match the whole name; the source
            // "sid_.*" with destination "session" matches ("SID_X", "Session").
            return Pattern.compile(_source, Pattern.CASE_INSENSITIVE).matcher(source_name).matches()
                && Pattern.compile(_destination, Pattern.CASE_INSENSITIVE).matcher(destination_name).matches();
        }

        private final String _family;
        private String _source;
        private String _destination;
        private boolean _regex;
    }

    public Set<String> getFamilies()
    {
        // A read-only view of the family names.
        return Collections.unmodifiableSet(_families.keySet());
    }

    public List<EquivalencyRule> getFamily(String family)
    {
        List<EquivalencyRule> rules = _families.get(family);
        // An unknown family gives an empty list; the list is read-only.
        return rules == null ? Collections.<EquivalencyRule>emptyList() : Collections.unmodifiableList(rules);
    }

    public EquivalencyRule addRule(String family, String source, String destination, boolean regex)
    {
        EquivalencyRule rule = new EquivalencyRule(family, source, destination, regex);
        List<EquivalencyRule> rules = _families.get(family);
        if (rules == null)
            _families.put(family, rules = new ArrayList<EquivalencyRule>());
        rules.add(rule);
        return rule;
    }

    public void removeRule(EquivalencyRule rule)
    {
        List<EquivalencyRule> rules = _families.get(rule.getFamily());
        // The rule is found with equals, which EquivalencyRule does not override; a family left
        // empty is removed, so getFamilies lists only families that have rules.
        if (rules != null && rules.remove(rule) && rules.isEmpty())
            _families.remove(rule.getFamily());
    }

    /**
     * Whether a response field named <code>source_name</code> gives the value of a request field
     * named <code>destination_name</code>: the same name ignoring case, or a rule of one of the
     * families (of every family when <code>families</code> is null).
     */
    public boolean areEquivalent(String source_name, String destination_name, Collection<String> families)
    {
        // Names that are equal ignoring case always count as equivalent, even when no family is
        // allowed.
        if (source_name.equalsIgnoreCase(destination_name))
            return true;
        for (Map.Entry<String, List<EquivalencyRule>> e : _families.entrySet())
            if (families == null || families.contains(e.getKey()))
                for (EquivalencyRule rule : e.getValue())
                    if (rule.matches(source_name, destination_name))
                        return true;
        return false;
    }

    private final Map<String, List<EquivalencyRule>> _families = new LinkedHashMap<String, List<EquivalencyRule>>();
}
