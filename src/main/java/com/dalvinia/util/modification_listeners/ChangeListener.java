/*
 * Single-method callback that receives the value after it changed.
 */
package com.dalvinia.util.modification_listeners;

/**
 * Told of a new value.
 */
public interface ChangeListener<T>
{
    void changed(T new_value);
}
