/*
 * Single-method function from a value to its changed value, as applied by Modifications.
 */
package com.dalvinia.util.modification_listeners;

/**
 * A change to a value: given the current value, returns the changed one.
 */
public interface Modification<T>
{
    T modify(T target);
}
