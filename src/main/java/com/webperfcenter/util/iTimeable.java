/*
 * A type with a duration in milliseconds.
 */
package com.webperfcenter.util;

/**
 * Something with a measured duration, in milliseconds.
 */
public interface iTimeable
{
    long getDuration();
}
