/*
 * A type that returns a deep copy of itself, or throws CloneNotSupportedException.
 */
package com.webperfcenter.util;

/**
 * Something that can copy itself together with everything it holds.
 */
public interface iCloneable
{
    Object deepClone() throws CloneNotSupportedException;
}
