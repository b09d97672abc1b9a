package com.dalvinia.util;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps a collection and tells its listeners of each element added through it, on the adding
 * thread. Listeners may be added and removed from any thread.
 */
public class ManagedCollection<T>
{
    public ManagedCollection(Collection<T> elements)
    {
        _elements = elements;
    }

    public void add(T element)
    {
        _elements.add(element);
        for (CollectionListener<T> listener : _listeners)
            listener.elementAdded(element);
    }

    /** The wrapped collection itself. */
    public Collection<T> getElements()
    {
        return _elements;
    }

    public void addListener(CollectionListener<T> listener)
    {
        _listeners.add(listener);
    }

    public void removeListener(CollectionListener<T> listener)
    {
        _listeners.remove(listener);
    }

    private final Collection<T> _elements;
    private final CopyOnWriteArrayList<CollectionListener<T>> _listeners = new CopyOnWriteArrayList<CollectionListener<T>>();
}
