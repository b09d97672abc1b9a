/*
 * A type with a display name.
 */
package com.webperfcenter.util;

/**
 * Something with a display name.
 */
public interface iNamed
{
    String getName();
}
