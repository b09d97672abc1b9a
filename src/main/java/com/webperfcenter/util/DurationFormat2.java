/*
 * Formats a millisecond duration for a table cell and parses it back. Values under a minute get
 * only as many decimals as they need, never fewer than the minimum; longer values keep the
 * minimum. The text itself comes from DateUtil, and parse reads whatever
 * DateUtil.parseDurationString accepts once a trailing "sec" is removed.
 */
package com.webperfcenter.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats durations in milliseconds for table cells. Under a minute they show as seconds with at
 * least the given number of decimals and as many more (up to milliseconds) as the value needs:
 * "0.35 sec", "5 sec". Longer ones show as a clock ("1:05", "1:02:03"). Parsing reads the forms
 * {@link DateUtil#parseDurationString(String)} reads.
 */
public class DurationFormat2 extends NumberFormat
{
    public DurationFormat2(int min_decimals)
    {
        _min_decimals = min_decimals;
    }

    @Override
    public StringBuffer format(long millis, StringBuffer buffer, FieldPosition pos)
    {
        if (Math.abs(millis) >= 60000)
            return DateUtil.toDurationString(millis, _min_decimals, buffer);
        int decimals = 3;
        // Each step drops one decimal while the digit it would show is zero. With a minimum of 0,
        // 350 ms gives 2 decimals because 350 is divisible by 10 but not by 100, while 5000 ms
        // drops all three.
        while (decimals > _min_decimals && millis % POWERS[3 - decimals + 1] == 0)
            decimals--;
        return DateUtil.toDurationString(millis, decimals, buffer);
    }

    @Override
    public StringBuffer format(double millis, StringBuffer buffer, FieldPosition pos)
    {
        // Fractional milliseconds are rounded to the nearest whole millisecond before formatting.
        return format(Math.round(millis), buffer, pos);
    }

    @Override
    public Number parse(String source, ParsePosition pos)
    {
        // Reads from the parse position to the end of the string.
        String text = source.substring(pos.getIndex()).trim();
        if (text.endsWith("sec"))
            text = text.substring(0, text.length() - 3).trim();
        try
        {
            long millis = DateUtil.parseDurationString(text);
            // On success the whole rest of the string counts as consumed.
            pos.setIndex(source.length());
            return millis;
        }
        catch (NumberFormatException e)
        {
            // On failure the position's index is left unchanged and the error index marks where
            // parsing started.
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }

    private static final long[] POWERS = { 1, 10, 100, 1000 };
    private static final long serialVersionUID = 1L;
    private final int _min_decimals;
}
