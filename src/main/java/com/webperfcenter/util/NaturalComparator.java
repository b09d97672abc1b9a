/*
 * Orders arbitrary values with nulls first. Pairs of strings use a digit-aware comparison; every
 * other pair uses the values' own compareTo.
 */
package com.webperfcenter.util;

import java.util.Comparator;

/**
 * Orders values by their natural order, nulls first. Strings are compared so that runs of digits
 * compare by their numeric value ("page2" before "page10"), otherwise ignoring case.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class NaturalComparator implements Comparator
{
    @Override
    public int compare(Object a, Object b)
    {
        // Also catches the case where both are null.
        if (a == b)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        if (a instanceof String && b instanceof String)
            return com.dalvinia.util.StringUtils.naturalCompare((String) a, (String) b);
        // A value that isn't Comparable, or a pair of types compareTo can't compare, throws
        // ClassCastException.
        return ((Comparable) a).compareTo(b);
    }
}
