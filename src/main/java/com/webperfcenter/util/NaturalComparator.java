package com.webperfcenter.util;

import java.util.Comparator;

/**
 * Orders values by their natural order, nulls first. Strings are compared so that runs of digits
 * compare by their numeric value ("page2" before "page10"), otherwise ignoring case.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class NaturalComparator implements Comparator
{
    @Override
    public int compare(Object a, Object b)
    {
        if (a == b)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        if (a instanceof String && b instanceof String)
            return compareStrings((String) a, (String) b);
        return ((Comparable) a).compareTo(b);
    }

    private static int compareStrings(String a, String b)
    {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length())
        {
            char ca = a.charAt(i), cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb))
            {
                int start_a = i, start_b = j;
                while (i < a.length() && Character.isDigit(a.charAt(i)))
                    i++;
                while (j < b.length() && Character.isDigit(b.charAt(j)))
                    j++;
                String digits_a = stripZeros(a.substring(start_a, i)), digits_b = stripZeros(b.substring(start_b, j));
                if (digits_a.length() != digits_b.length())
                    return digits_a.length() - digits_b.length();
                int diff = digits_a.compareTo(digits_b);
                if (diff != 0)
                    return diff;
            }
            else
            {
                int diff = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (diff != 0)
                    return diff;
                i++;
                j++;
            }
        }
        int diff = (a.length() - i) - (b.length() - j);
        return diff != 0 ? diff : a.compareTo(b);
    }

    private static String stripZeros(String digits)
    {
        int k = 0;
        while (k < digits.length() - 1 && digits.charAt(k) == '0')
            k++;
        return digits.substring(k);
    }
}
