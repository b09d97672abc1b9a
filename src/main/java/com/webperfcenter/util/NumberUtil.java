/*
 * Turns counts, fractions, byte sizes and transfer speeds into short display strings using the
 * default locale's number formats. A new NumberFormat is made on every call, so callers share no
 * formatter state. The three size and speed formats share one scaling routine that picks the
 * largest unit keeping the value at or above one.
 */
package com.webperfcenter.util;

import java.text.NumberFormat;

/**
 * Formatting of numbers for display, in the default locale.
 */
public class NumberUtil
{
    /**
     * @return the integer with grouping separators ("1,234").
     */
    public static String formatInteger(long value)
    {
        return NumberFormat.getIntegerInstance().format(value);
    }

    /**
     * @return the fraction as a percentage with up to two decimals (0.055 gives "5.5%").
     */
    public static String formatFractionAsPercent(double fraction)
    {
        NumberFormat format = NumberFormat.getPercentInstance();
        // Without this limit the percent format shows no decimals, so 0.055 would come out as "6%"
        // instead of "5.5%".
        format.setMaximumFractionDigits(2);
        return format.format(fraction);
    }

    /**
     * @return the fraction as a percentage with one decimal only when needed (0.95 gives "95%",
     * 0.995 gives "99.5%").
     */
    public static String formatFractionAsPercent1DecimalDigitOptional(float fraction)
    {
        NumberFormat format = NumberFormat.getPercentInstance();
        // A minimum of zero drops a trailing ".0", so a whole percentage shows with no decimals.
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(1);
        return format.format(fraction);
    }

    /**
     * @return a byte count in B, KB, MB or GB (1024 per step), such as "1.5 KB".
     */
    public static String formatBytes(long bytes)
    {
        return scaled(bytes, 1024, "B", "KB", "MB", "GB");
    }

    /**
     * @return a speed in bytes per second, such as "1.5 KB/s".
     */
    public static String formatBytesTransferSpeed(float bytes_per_second)
    {
        return scaled(bytes_per_second, 1024, "B/s", "KB/s", "MB/s", "GB/s");
    }

    /**
     * @return a speed in bits per second, such as "56 kbps" (1000 per step).
     */
    public static String formatBitsTransferSpeed(float bits_per_second)
    {
        return scaled(bits_per_second, 1000, "bps", "kbps", "Mbps", "Gbps");
    }

    private static String scaled(double value, int step, String... units)
    {
        int unit = 0;
        // Divides by step until the value is below one step or the largest unit is reached. For
        // example, 1536 bytes divides once to 1.5 and gives "1.5 KB", and anything beyond the last
        // unit stays in that unit, such as "5,120 GB". Math.abs lets negative values scale the
        // same way.
        while (Math.abs(value) >= step && unit < units.length - 1)
        {
            value /= step;
            unit++;
        }
        NumberFormat format = NumberFormat.getNumberInstance();
        // The base unit shows whole numbers only, so 500 bytes gives "500 B"; scaled units show
        // one decimal.
        format.setMaximumFractionDigits(unit == 0 ? 0 : 1);
        return format.format(value) + " " + units[unit];
    }
}
