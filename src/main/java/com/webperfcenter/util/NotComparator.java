/*
 * Reverses a comparator's order.
 */
package com.webperfcenter.util;

import java.util.Comparator;

/**
 * The reverse order of another comparator.
 */
public class NotComparator
{
    public static <T> Comparator<T> not(Comparator<T> comp)
    {
        // Swapping the arguments instead of negating the result avoids the overflow of negating
        // Integer.MIN_VALUE.
        return (a, b) -> comp.compare(b, a);
    }
}
