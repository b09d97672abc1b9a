/*
 * Collects one session's usage in memory: integer feature ids map to use counts, and named lists
 * hold noted items as strings. Every method synchronizes on the log, so several threads can record
 * at once.
 */
package com.dalvinia.util.usage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What was used during one session: a count per feature, and lists of noted items.
 */
public class SessionLog
{
    public static final int FEATURE_LOADTEST = 1;
    public static final int FEATURE_LOADTEST_RB = 2;
    public static final int FEATURE_LTREPORT = 3;
    public static final int FEATURE_REPORTHELP = 4;
    public static final int FEATURE_BANDWIZ = 5;
    public static final int FEATURE_ADD_EXTRACTOR = 6;
    public static final int FEATURE_CONFIGURE_FIELD = 7;
    public static final int FEATURE_CREATE_DATASET = 8;
    public static final int FEATURE_USER_IDENTITY = 9;
    public static final int FEATURE_WELCOME_SUPPORT_LINK = 10;
    public static final int FEATURE_WELCOME_VIDEO_LINK = 11;

    public synchronized void incrementFeatureCount(int feature)
    {
        // The first use of a feature stores 1 and later uses add 1, so two calls with
        // FEATURE_BANDWIZ leave {5=2}.
        _feature_counts.merge(feature, 1, Integer::sum);
    }

    /** Notes item in the list named by list (a name or a number). */
    public synchronized void addListItem(Object list, Object item)
    {
        // Names and items are stored as strings, so 5 and "5" name the same list, and a null
        // becomes "null".
        _lists.computeIfAbsent(String.valueOf(list), k -> new ArrayList<String>()).add(String.valueOf(item));
    }

    @Override
    public synchronized String toString()
    {
        // Both maps keep insertion order, so the output lists features and lists in order of first
        // use.
        return "features=" + _feature_counts + " lists=" + _lists;
    }

    private final Map<Integer, Integer> _feature_counts = new LinkedHashMap<Integer, Integer>();
    private final Map<String, List<String>> _lists = new LinkedHashMap<String, List<String>>();
}
