/*
 * Callback through which composites deliver each CompositeEvent to registered observers.
 */
package com.webperfcenter.model;

/**
 * Told when elements are added to, removed from or changed in an {@link iComposite}.
 */
public interface iCompositeListener
{
    void compositeEventOccurred(CompositeEvent event);
}
