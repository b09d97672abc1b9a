/*
 * One callback that receives each element as it is added to a ManagedCollection.
 */
package com.dalvinia.util;

/**
 * Told when an element is added to a {@link ManagedCollection}.
 */
public interface CollectionListener<T>
{
    void elementAdded(T element);
}
