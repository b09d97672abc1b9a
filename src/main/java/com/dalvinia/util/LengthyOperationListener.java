package com.dalvinia.util;

/**
 * Told when a lengthy operation (announced by a {@link LengthyOperationException}) finishes.
 */
public interface LengthyOperationListener
{
    void operationCompleted(Object operator, Object result);
}
