/*
 * Builds new arrays rather than changing the ones passed in, so an array handed out earlier never
 * changes under a reader. Arrays.copyOf keeps the runtime component type of the input, so a
 * String[] stays a String[]. removeFrom and rotateToIndex rely on indexOf, which compares with
 * Objects.equals and so also finds null elements.
 */
package com.webperfcenter.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Copy-on-write operations on arrays (listener lists and the like). Methods that change nothing
 * return the same array, so callers can tell by identity whether anything changed.
 */
public class ArrayUtils
{
    public static <T> T[] addTo(T[] array, T element)
    {
        // Works on an empty array and accepts a null element; for example, adding c to {a, b}
        // gives {a, b, c}.
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = element;
        return result;
    }

    public static String[] addToStringArray(String[] array, String element)
    {
        return addTo(array, element);
    }

    /**
     * @return a copy without the first element equal to the given one, or the same array when it
     *         holds no such element.
     */
    public static <T> T[] removeFrom(T[] array, Object element)
    {
        int index = indexOf(array, element);
        if (index < 0)
            return array;
        T[] result = Arrays.copyOf(array, array.length - 1);
        // Shifts the tail one place left over the removed slot. Removing b from {a, b, c, b} finds
        // index 1, copies {a, b, c} and moves {c, b} down, giving {a, c, b}.
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    public static <T> T[] insert(T[] array, T element, int index)
    {
        T[] result = Arrays.copyOf(array, array.length + 1);
        // index may run from 0 to the length. Inserting x at 1 into {a, b} copies to {a, b, null},
        // shifts b right and places x, giving {a, x, b}. Outside that range arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(array, index, result, index + 1, array.length - index);
        result[index] = element;
        return result;
    }

    public static <T> T[] insert(T[] array, T[] elements, int index)
    {
        T[] result = Arrays.copyOf(array, array.length + elements.length);
        // The tail moves first and the new elements then fill the gap; inserting {x, y} at 1 into
        // {a, b} gives {a, x, y, b}.
        System.arraycopy(array, index, result, index + elements.length, array.length - index);
        System.arraycopy(elements, 0, result, index, elements.length);
        return result;
    }

    /**
     * @return a copy with the element at the index replaced.
     */
    public static <T> T[] replaceIndex(T[] array, T element, int index)
    {
        // The copy is shallow: the elements themselves are shared with the input.
        T[] result = array.clone();
        result[index] = element;
        return result;
    }

    /**
     * @return a copy with the element moved to the index, the others keeping their order; the
     *         same array when the element is absent or already there.
     */
    public static <T> T[] rotateToIndex(T[] array, T element, int index)
    {
        int from = indexOf(array, element);
        if (from < 0 || from == index)
            return array;
        // The element at from is the first equal one, which is the one removeFrom drops. The
        // object held in the array, not the argument, is reinserted, and index counts positions
        // after the removal; moving c to 0 in {a, b, c} gives {c, a, b}.
        T[] result = removeFrom(array, element);
        return insert(result, array[from], index);
    }

    public static <T> T last(T[] array)
    {
        // An empty array gives null, so a null result can also mean that the last element is null.
        return array.length == 0 ? null : array[array.length - 1];
    }

    public static <T> T[] join(T[] first, T[] second)
    {
        // The result takes the component type of first.
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * @return the index of the first element equal to the given one (which may be null), or -1.
     */
    public static int indexOf(Object[] array, Object element)
    {
        for (int i = 0; i < array.length; i++)
            if (Objects.equals(array[i], element))
                return i;
        return -1;
    }

    public static int findInStringArray(String[] array, String element)
    {
        return indexOf(array, element);
    }

    /**
     * @return true when both are null, or hold equal elements in the same order.
     */
    public static boolean equals(Object[] a, Object[] b)
    {
        // Arrays.equals also treats both arrays as equal when each element pair is equal by
        // equals, nulls included.
        return Arrays.equals(a, b);
    }
}
