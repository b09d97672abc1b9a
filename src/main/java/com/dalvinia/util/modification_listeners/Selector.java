/*
 * Whether set changes whole in place or builds a new whole is up to each implementation; callers
 * should use the returned whole.
 */
package com.dalvinia.util.modification_listeners;

/**
 * Reads a part P of a whole E, and makes a whole with that part replaced.
 */
public interface Selector<E, P>
{
    P get(E whole);

    E set(E whole, P part);
}
