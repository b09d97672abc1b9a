/*
 * Lets plain objects such as transactions sit in the tree as leaves with no children, refusing
 * structural changes and ignoring listeners. Because equality and hashing go by the identity of
 * the wrapped object, wrappers created at different times for one object are interchangeable as
 * map keys and in indexOf lookups.
 */
package com.webperfcenter.model;

import java.util.Collections;
import java.util.Enumeration;

/**
 * Presents an object that is not an {@link iComposite} (such as a transaction) as a leaf of the
 * tree. Wrappers of the same object are equal.
 */
public class CompositeWrapper<T> implements iComposite
{
    public CompositeWrapper(T wrapped)
    {
        _wrapped = wrapped;
    }

    public T getWrappedObject()
    {
        return _wrapped;
    }

    @Override
    public int getCompositeSize()
    {
        return 0;
    }

    @Override
    public Enumeration<? extends iComposite> getChildren()
    {
        return Collections.emptyEnumeration();
    }

    @Override
    public void add(iComposite element, int index)
    {
        throw new UnsupportedOperationException("a wrapped leaf has no children");
    }

    @Override
    public void remove(iComposite element)
    {
        throw new UnsupportedOperationException("a wrapped leaf has no children");
    }

    /**
     * A leaf never changes as a composite, so listeners are not kept.
     */
    @Override
    public void addCompositeListener(iCompositeListener listener)
    {
    }

    @Override
    public void removeCompositeListener(iCompositeListener listener)
    {
    }

    @Override
    public boolean equals(Object other)
    {
        // Compares the wrapped objects by reference, not by equals, so two distinct but equal
        // transactions stay distinct children.
        return other instanceof CompositeWrapper && ((CompositeWrapper<?>) other)._wrapped == _wrapped;
    }

    @Override
    public int hashCode()
    {
        // The identity hash matches the identity-based equals, so equal wrappers always share a
        // hash.
        return System.identityHashCode(_wrapped);
    }

    @Override
    public String toString()
    {
        return String.valueOf(_wrapped);
    }

    private final T _wrapped;
}
