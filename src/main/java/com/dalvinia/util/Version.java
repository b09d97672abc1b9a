/*
 * Parses a dotted version string into integer parts once, then orders, compares and hashes by
 * those parts, while toString gives back the trimmed text. Equality follows compareTo, so "6",
 * "6.0" and "6.0.0" are equal.
 */
package com.dalvinia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A software version such as "6.0.1", ordered part by part as numbers ("6.10" after "6.9");
 * missing parts count as 0 and a part that does not start with digits counts as 0.
 */
public class Version implements Comparable<Version>, Serializable
{
    private static final long serialVersionUID = 1L;

    public Version(String text)
    {
        // Null becomes the empty string, which parses to the single part 0.
        _text = text == null ? "" : text.trim();
        String[] parts = _text.split("\\.");
        int n = parts.length;
        _parts = new int[n];
        for (int i = 0; i < n; i++)
        {
            // Keeps at most nine leading digits so parseInt cannot overflow: "12rc3" gives 12, and
            // "rc1" gives 0.
            String digits = parts[i].replaceFirst("^(\\d{0,9}).*$", "$1");
            _parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    public int compareTo(Version o)
    {
        // Runs to the longer length, with part() padding the shorter one with zeros: "6.9" against
        // "6.10" compares 9 with 10.
        for (int i = 0; i < Math.max(_parts.length, o._parts.length); i++)
        {
            int c = Integer.compare(part(i), o.part(i));
            if (c != 0)
                return c;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode()
    {
        int n = _parts.length;
        // Trailing zeros are dropped so that "6" and "6.0", which are equal, also hash alike.
        while (n > 0 && _parts[n - 1] == 0)
            n--;
        return Arrays.hashCode(Arrays.copyOf(_parts, n));
    }

    @Override
    public String toString()
    {
        return _text;
    }

    private int part(int i)
    {
        return i < _parts.length ? _parts[i] : 0;
    }

    private final String _text;
    private final int[] _parts;
}
