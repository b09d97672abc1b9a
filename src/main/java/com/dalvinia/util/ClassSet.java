/*
 * Keeps classes in insertion order and tests membership with Class.isInstance, so subclasses and
 * implementations count. isAnyCauseOf applies the same test along a throwable's cause chain.
 */
package com.dalvinia.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of classes, asked whether an object belongs to one of them (or to a subclass).
 */
public class ClassSet<T>
{
    /** A set of just the given class. */
    public static <T> ClassSet<T> just(Class<? extends T> type)
    {
        ClassSet<T> set = new ClassSet<T>();
        set.add(type);
        return set;
    }

    public void add(Class<? extends T> type)
    {
        _types.add(type);
    }

    /** True when o is an instance of one of the classes. */
    public boolean contains(Object o)
    {
        for (Class<?> type : _types)
        {
            // isInstance is false for null, so contains(null) is always false.
            if (type.isInstance(o))
                return true;
        }
        return false;
    }

    /** True when t or any of its causes is an instance of one of the classes. */
    public boolean isAnyCauseOf(Throwable t)
    {
        // The walk stops when getCause returns null or returns the throwable itself.
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause())
        {
            if (contains(c))
                return true;
        }
        return false;
    }

    private final Set<Class<? extends T>> _types = new LinkedHashSet<Class<? extends T>>();
}
