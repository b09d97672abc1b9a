package com.dalvinia.util;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dalvinia.repository.Repository;
import com.webperfcenter.util.TextFactory;

/**
 * Reads and makes item names of the form "Base [tag] (2)": a base name, optional bracketed tags,
 * and an optional index that keeps the name apart from others with the same base.
 */
public class NameManager
{
    /** A name split into its base, tags and index. */
    public static class ParsedName
    {
        ParsedName(String base, String tags, int index)
        {
            _base = base;
            _tags = tags;
            _index = index;
        }

        public String getBaseName()
        {
            return _base;
        }

        /** The tags with their leading space, e.g. " [copy]", or "". */
        public String getTags()
        {
            return _tags;
        }

        /** The index, 0 when the name has none. */
        public int getIndex()
        {
            return _index;
        }

        /** The index as written in the name, e.g. " (2)", or "". */
        public String getIndexString()
        {
            return _index == 0 ? "" : " (" + _index + ")";
        }

        private final String _base;
        private final String _tags;
        private final int _index;
    }

    public static NameManager getInstance()
    {
        return INSTANCE;
    }

    public static ParsedName parseName(String name)
    {
        Matcher m = NAME_PATTERN.matcher(name == null ? "" : name);
        m.matches();
        int index = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        return new ParsedName(m.group(1), m.group(2), index);
    }

    /**
     * The name itself when no existing name equals it (ignoring case), otherwise its base and tags
     * with the next index above every index already used with them.
     */
    public static String synthesizeName(String name, Collection<String> existing)
    {
        if (!containsIgnoreCase(existing, name))
            return name;
        ParsedName parsed = parseName(name);
        String stem = parsed.getBaseName() + parsed.getTags();
        int highest = 1;
        for (String other : existing)
        {
            ParsedName p = parseName(other);
            if ((p.getBaseName() + p.getTags()).equalsIgnoreCase(stem))
                highest = Math.max(highest, p.getIndex());
        }
        return stem + " (" + (highest + 1) + ")";
    }

    /** A name for a new recording in the repository, apart from its testcases' names. */
    public static String synthesizeName(Repository repository)
    {
        return synthesizeName(TextFactory.getText("New_Recording"), NameUtils.getNames(repository.getTestcaseList()));
    }

    /** A name for a copy of the named item, apart from the existing names. */
    public String getCopiedItemName(String name, Collection<String> existing)
    {
        return synthesizeName(name, existing);
    }

    /** A name from base that no item (named by {@link NameUtils#getNames}) already has. */
    public String getNewItemNameForInsertionInto(String base, Collection<?> items)
    {
        return synthesizeName(base, NameUtils.getNames(items));
    }

    private static boolean containsIgnoreCase(Collection<String> names, String name)
    {
        for (String n : names)
        {
            if (n != null && n.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    private static final Pattern NAME_PATTERN = Pattern.compile("(.*?)((?: \\[[^\\]]*\\])*)(?: \\((\\d{1,9})\\))?", Pattern.DOTALL);
    private static final NameManager INSTANCE = new NameManager();
}
