/*
 * Compares two byte ranges given as offset and length by turning them into the from and to indexes
 * that Arrays.equals takes. Out-of-range offsets throw ArrayIndexOutOfBoundsException.
 */
package com.webperfcenter.util;

import java.util.Arrays;

/**
 * Operations on regions of byte arrays.
 */
public class ByteArrayUtils
{
    /**
     * @return true when the two regions have the same length and bytes.
     */
    public static boolean equals(byte[] a, int a_offset, int a_length, byte[] b, int b_offset, int b_length)
    {
        return Arrays.equals(a, a_offset, a_offset + a_length, b, b_offset, b_offset + b_length);
    }
}
