/*
 * Maps the stable identity of a field to the name patterns ("dependants") its varying names
 * follow, and saves and loads that map as lines of identity, tab, pattern. The constructor
 * compiles a single pattern; the static pair works on the map that FieldAssignmentDetectorContext
 * passes to detection, reading and writing through its line helpers.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import com.dalvinia.filing.PreferenceFile;

/**
 * A field whose name changes between recordings (e.g. "item_4711"): names matching the
 * <code>dependant</code> pattern are taken as the field <code>identity</code> by field detection.
 */
public class DynamicallyNamedField
{
    /** @throws java.util.regex.PatternSyntaxException when the dependant is not a valid pattern */
    public DynamicallyNamedField(String dependant, String identity)
    {
        // The pattern is compiled at once, so an invalid pattern fails on construction.
        _dependant = Pattern.compile(dependant);
        _identity = identity;
    }

    /** Identity to dependant patterns, from the file's lines "identity TAB dependant". */
    public static Map<String, Set<String>> createIdentityToDependantView(PreferenceFile file)
    {
        // A TreeMap of TreeSets keeps identities and patterns sorted and merges duplicate lines,
        // so a save writes them sorted.
        Map<String, Set<String>> view = new TreeMap<String, Set<String>>();
        for (String line : FieldAssignmentDetectorContext.readLines(file))
        {
            int tab = line.indexOf('\t');
            // readLines has already trimmed each line, so a tab at index 0 or no tab at all leaves
            // no identity and the line is skipped.
            if (tab <= 0)
                continue;
            Set<String> dependants = view.get(line.substring(0, tab));
            if (dependants == null)
                view.put(line.substring(0, tab), dependants = new TreeSet<String>());
            // Everything after the first tab is the pattern, so "item\titem_\d+" maps identity
            // "item" to "item_\d+".
            dependants.add(line.substring(tab + 1));
        }
        return view;
    }

    public static void saveIdentityDependantView(Map<String, Set<String>> view, PreferenceFile file) throws IOException
    {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> e : view.entrySet())
            for (String dependant : e.getValue())
                lines.add(e.getKey() + "\t" + dependant);
        // The whole file is rewritten with one line per identity/pattern pair, in the layout
        // createIdentityToDependantView reads back.
        FieldAssignmentDetectorContext.writeLines(file, lines);
    }

    private final Pattern _dependant;
    private final String _identity;
}
