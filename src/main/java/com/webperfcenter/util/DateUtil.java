/*
 * Turns millisecond counts into text and back. toDurationString and toElapsedTimeString share
 * appendClock for the clock form and seconds for the seconds part, which truncates rather than
 * rounds. parseDurationString reads the clock form back through parsePart, which checks each field
 * against a regular expression. The date methods use the default locale's DateFormat, and
 * writeMeasuredNanoTime picks its unit by magnitude.
 */
package com.webperfcenter.util;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Formatting and parsing of durations (in milliseconds) and dates.
 */
public class DateUtil
{
    /**
     * Formats a duration for display: under a minute as seconds ("0.35 sec" with precision 2,
     * "5 sec" with precision 0), otherwise as a clock, "m:ss" or "h:mm:ss" (seconds with precision
     * decimals).
     */
    public static String toDurationString(long millis, int precision)
    {
        return toDurationString(millis, precision, new StringBuffer()).toString();
    }

    /**
     * Appends {@link #toDurationString(long, int)} to the buffer.
     */
    public static StringBuffer toDurationString(long millis, int precision, StringBuffer buffer)
    {
        // A negative duration is shown as a minus sign followed by its absolute value.
        if (millis < 0)
        {
            buffer.append('-');
            millis = -millis;
        }
        // 350 ms at precision 2 gives "0.35 sec", and 59999 ms at precision 0 gives "59 sec",
        // because seconds truncates.
        if (millis < 60000)
            return buffer.append(seconds(millis, precision)).append(" sec");
        // From one minute up, the clock leaves out hours until there is at least one: 90500 ms at
        // precision 1 gives "1:30.5".
        return appendClock(buffer, millis, precision, false);
    }

    /**
     * Formats an elapsed time as "h:mm:ss" with precision decimals on the seconds; the result has
     * no spaces and {@link #parseDurationString(String)} reads it back.
     */
    public static String toElapsedTimeString(long millis, int precision)
    {
        StringBuffer buffer = new StringBuffer();
        if (millis < 0)
        {
            buffer.append('-');
            millis = -millis;
        }
        // always_hours forces the hours field, so 90500 ms at precision 0 gives "0:01:30".
        return appendClock(buffer, millis, precision, true).toString();
    }

    /**
     * Parses "h:mm:ss", "m:ss" or "s", where the seconds may have decimals ("1:30.5").
     * @return the duration in milliseconds.
     * @throws NumberFormatException if the text is not such a duration.
     */
    public static long parseDurationString(String text)
    {
        // The limit of -1 keeps empty fields, so "1:" splits into "1" and "" and fails in
        // parsePart instead of being read as "1".
        String[] parts = text.split(":", -1);
        // Text with more than three fields, or empty text, is rejected before any field is parsed.
        if (parts.length > 3 || text.isEmpty())
            throw new NumberFormatException("Not a duration: " + text);
        // Fields are read from the right: the last is always seconds, the one before it minutes,
        // and the first is hours when there are three.
        double seconds = parsePart(parts[parts.length - 1], text, true);
        long minutes = parts.length > 1 ? (long) parsePart(parts[parts.length - 2], text, false) : 0;
        long hours = parts.length > 2 ? (long) parsePart(parts[0], text, false) : 0;
        // Minutes and seconds are not range-checked, so "90" reads as 90000 and "1:75" as 135000;
        // "1:30.5" gives round(30500.0) plus 60000, which is 90500.
        return Math.round(seconds * 1000) + minutes * 60000 + hours * 3600000;
    }

    /**
     * @return the duration as seconds with up to two decimals, such as "1.25s" or "3s".
     */
    public static String toSimpleSecondsString(long millis)
    {
        // Rounds to the nearest ten milliseconds first, so the two truncated decimals lose
        // nothing: 1254 ms becomes 1250, "1.25", and 2996 becomes 3000, "3.00".
        String text = seconds(Math.round(millis / 10.0) * 10, 2);
        // Trailing zeros go first and then a bare point, so "3.00" becomes "3" and "30.00" becomes
        // "30" without losing its own zero.
        if (text.contains("."))
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return text + "s";
    }

    public static String toDateTimeString(Date date)
    {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /**
     * @return the time of day followed by the date.
     */
    public static String toTimeDateString(long time)
    {
        Date date = new Date(time);
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date) + " " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * Writes a nanosecond measurement in a readable unit (ns, us, ms or s).
     */
    public static void writeMeasuredNanoTime(long nanos, PrintWriter out)
    {
        // Each unit covers values up to four digits, and division truncates: 1234567 ns prints
        // "1234 us".
        if (nanos < 10000L)
            out.print(nanos + " ns");
        else if (nanos < 10000000L)
            out.print(nanos / 1000 + " us");
        else if (nanos < 10000000000L)
            out.print(nanos / 1000000 + " ms");
        else
            out.print(nanos / 1000000000L + " s");
    }

    /**
     * @return true when the timestamp can be when an object of this program was created: after
     *         the start of 2000 and not more than a day in the future (older files may hold a
     *         relative time or garbage there).
     */
    public static boolean isValidCreationDateForLoadTesterObject(long timestamp)
    {
        // Both bounds are exclusive, and the upper one is measured from this machine's clock at
        // the time of the call.
        return timestamp > EARLIEST_CREATION_DATE && timestamp < System.currentTimeMillis() + 86400000L;
    }

    private static StringBuffer appendClock(StringBuffer buffer, long millis, int precision, boolean always_hours)
    {
        // Minutes wrap at 60 but hours do not, so 25 hours at precision 0 prints "25:00:00" rather
        // than rolling over into days.
        long hours = millis / 3600000;
        long minutes = millis / 60000 % 60;
        if (hours > 0 || always_hours)
            buffer.append(hours).append(':').append(minutes < 10 ? "0" : "");
        buffer.append(minutes).append(':');
        String secs = seconds(millis % 60000, precision);
        // Pads a one-digit seconds value to two digits, with or without decimals: "5.2" and "5"
        // get a leading zero, "35.2" does not.
        if (secs.indexOf('.') == 1 || secs.length() == 1)
            buffer.append('0');
        return buffer.append(secs);
    }

    /**
     * @return the milliseconds as seconds with the given number of decimals, truncated.
     */
    private static String seconds(long millis, int precision)
    {
        // Precision is clamped to 0..3, since milliseconds supply only three decimal digits.
        precision = Math.max(0, Math.min(3, precision));
        long whole = millis / 1000;
        if (precision == 0)
            return Long.toString(whole);
        // %03d keeps leading zeros before the cut: 5050 ms at precision 2 gives "050", cut to
        // "05", so "5.05".
        String fraction = String.format("%03d", millis % 1000).substring(0, precision);
        return whole + "." + fraction;
    }

    private static double parsePart(String part, String text, boolean decimals)
    {
        // Seconds accept "12", "12.", "12.5" and ".5", while minutes and hours accept only digits,
        // so signs, spaces and exponents are rejected before Double.parseDouble sees them.
        if (!part.matches(decimals ? "\\d+(\\.\\d*)?|\\.\\d+" : "\\d+"))
            throw new NumberFormatException("Not a duration: " + text);
        return Double.parseDouble(part);
    }

    private static final long EARLIEST_CREATION_DATE = 946684800000L; // 2000-01-01 UTC
}
