/*
 * Static helpers that treat null as an ordinary value when comparing, hashing, naming classes and
 * checking ranges.
 */
package com.dalvinia.util;

/**
 * Small null-safe helpers for comparing, hashing and range checks.
 */
public class Utils
{
    /**
     * Read once when the class loads; later changes to the property are not seen.
     */
    public static final String EOL = System.getProperty("line.separator");

    /** True when both are null or a.equals(b). */
    public static boolean equal(Object a, Object b)
    {
        // The answer follows a's equals, so an asymmetric equals can give a different result when
        // the arguments swap.
        return a == null ? b == null : a.equals(b);
    }

    /** The object's hash code, 0 for null. */
    public static int lookupHash(Object o)
    {
        return o == null ? 0 : o.hashCode();
    }

    /** The object's class name, "null" for null (for messages). */
    public static String lookupClass(Object o)
    {
        return o == null ? "null" : o.getClass().getName();
    }

    /** True when min &lt;= value &lt; max. */
    public static boolean checkBoundries(int min, int value, int max)
    {
        // Half-open: with min 0 and max 3, the values 0, 1 and 2 pass and 3 fails.
        return value >= min && value < max;
    }

    /** True when min &lt;= value &lt;= max; a null bound is open. */
    public static <T extends Comparable<? super T>> boolean checkBoundries(T min, T value, T max)
    {
        // Closed at both ends, unlike the int version, so a value equal to max passes.
        return (min == null || min.compareTo(value) <= 0) && (max == null || value.compareTo(max) <= 0);
    }

    public static int compareLongs(long a, long b)
    {
        // Gives a negative, zero or positive result without the overflow that subtracting the two
        // longs could cause.
        return Long.compare(a, b);
    }

    /** The greater of the two (a when they are equal). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Comparable max(Comparable a, Comparable b)
    {
        return a.compareTo(b) >= 0 ? a : b;
    }
}
