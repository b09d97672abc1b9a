package com.dalvinia.util;

/**
 * Something listeners can be added to and removed from.
 */
public interface ListenerManager
{
    void addTarget(Object target);

    void removeTarget(Object target);
}
