/*
 * Stateless static helpers over collections: the first element, membership by identity, duplicate
 * detection, and a checked conversion to a typed array.
 */
package com.dalvinia.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collection helpers.
 */
public class CollectionUtils
{
    /** The first element in iteration order, or null when empty or null. */
    public static <T> T first(Iterable<T> items)
    {
        if (items == null)
            return null;
        // Returns inside the loop on the first element; an empty iterable falls through to null.
        for (T item : items)
            return item;
        return null;
    }

    /** True when the collection holds this very object (not just an equal one). */
    public static boolean containsIdentity(Collection<?> items, Object o)
    {
        for (Object item : items)
        {
            if (item == o)
                return true;
        }
        return false;
    }

    /** The values that occur more than once, in order of their second occurrence. */
    public static <T> Set<T> getDuplicates(Collection<T> items)
    {
        Set<T> seen = new HashSet<T>();
        Set<T> duplicates = new LinkedHashSet<T>();
        for (T item : items)
        {
            // Set.add returns false for a value already seen. For [a, b, a, b, a] the result is
            // {a, b}, each value added once because duplicates is a set.
            if (!seen.add(item))
                duplicates.add(item);
        }
        return duplicates;
    }

    /** The items as an array of type; throws ClassCastException when one is not of it. */
    @SuppressWarnings("unchecked")
    public static <T> T[] castAll(Collection<?> items, Class<T> type)
    {
        T[] result = (T[]) Array.newInstance(type, items.size());
        int i = 0;
        // type.cast throws on the first item of another type; null items pass and stay null.
        for (Object item : items)
            result[i++] = type.cast(item);
        return result;
    }
}
