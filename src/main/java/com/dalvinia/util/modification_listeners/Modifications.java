/*
 * Builds Modification values and applies them, treating a null modification as no change, so a
 * chain can have empty steps.
 */
package com.dalvinia.util.modification_listeners;

/**
 * Common modifications and ways to combine them.
 */
public class Modifications
{
    /** Strips leading and trailing white space (null stays null). */
    public static final Modification<String> TRIM = new Modification<String>()
    {
        public String modify(String target)
        {
            return target == null ? null : target.trim();
        }
    };

    /** A modification that replaces any value with the given one. */
    public static <T> Modification<T> constant(final T value)
    {
        return new Modification<T>()
        {
            public T modify(T target)
            {
                // The incoming value is ignored, so whatever is merged before a constant has no
                // effect on the result.
                return value;
            }
        };
    }

    /** Applies the modification to the value; a null modification leaves the value as it is. */
    public static <T> T modify(Modification<T> modification, T value)
    {
        return modification == null ? value : modification.modify(value);
    }

    /** A modification that applies first, then second. */
    public static <T> Modification<T> merge(final Modification<T> first, final Modification<T> second)
    {
        return new Modification<T>()
        {
            public T modify(T target)
            {
                // Each step goes through modify, so either part may be null: merge(TRIM, null)
                // only trims, and merge(null, null) returns values unchanged.
                return Modifications.modify(second, Modifications.modify(first, target));
            }
        };
    }
}
