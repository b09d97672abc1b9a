package com.dalvinia.swt.text;

import com.webperfcenter.util.TextFactory;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Contains various utility methods for formatting numbers.
 */
public class NumberFormatter {
    /**
     * Formats the given integer with the current language's mask with a space and the "bytes" string appended.
     */
    public static String formatAsBytesString(final int bytes) {
        // Widened to Long so the locale formatting happens only in the Long overload.
        return formatAsBytesString(Long.valueOf(bytes));
    }

    /**
     * Formats the given long with the current language's mask with a space and the "bytes" string appended.
     */
    public static String formatAsBytesString(final Long bytes) {
        NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
        String formatted = fmt.format(bytes);
        formatted = formatted + " " + TextFactory.getText("bytes");
        return formatted;
    }

    public static String formatAsBytesString(final String bytes) {
        // Empty input yields the bytes text alone, with no leading space.
        return bytes.equals("") ? TextFactory.getText("bytes") : bytes + " " + TextFactory.getText("bytes");
    }

    public static String formatAsShortSecondsString(final CharSequence sec) {
        return withSuffix(sec, "sec");
    }

    public static String formatAsLongSecondsString(final String sec) {
        return sec + " " + TextFactory.getText("seconds");
    }

    public static String formatAsPercentage(final float f) {
        // Float.toString always uses '.' and gives exponent form for very small or large values,
        // e.g. 0.25f gives "0.25"; the locale mask is not applied.
        return formatAsPercentage(Float.toString(f));
    }

    public static String formatAsPercentage(final String perc) {
        // The percent text is appended directly, with no space between.
        return perc + TextFactory.getText("NumberFormatter.perc");
    }

    /**
     * Formats the given long according to the current language's mask.
     *
     * @param l the long to format.
     */
    public static String formatLong(final long l) {
        final NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
        return fmt.format(l);
    }

    /**
     * Formats the given value as megabytes.  Formats according to the current language's mask, and the
     * localized megabyte suffix is appended.
     *
     * @param megs the number to format.
     */
    public static String formatAsMeg(final int megs) {
        final NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
        String formatted = fmt.format(megs);
        // The megabyte suffix is appended directly, with no space between.
        formatted = formatted + TextFactory.getText("NumberFormatter.meg");
        return formatted;
    }

    public static String formatAsShortMinutesString(final String min) {
        return min.equals("") ? TextFactory.getText("min") : min + " " + TextFactory.getText("min");
    }

    public static String formatAsLongMinutesString(final String min) {
        return min + " " + TextFactory.getText("minutes");
    }

    private static String withSuffix(CharSequence value, final String key) {
        final String suffix = TextFactory.getText(key);
        // Empty input yields the suffix alone, with no leading space, and leaves the argument
        // untouched.
        if (value.length() == 0) {
            return suffix;
        }
        // A StringBuffer or StringBuilder argument is appended to in place, so the caller's buffer
        // also gains the suffix; any other sequence is copied first.
        if (value instanceof StringBuffer) {
            ((StringBuffer) value).append(' ').append(suffix);
        } else {
            final StringBuilder builder = (value instanceof StringBuilder)
                    ? (StringBuilder) value
                    : new StringBuilder(value.length() + 1 + suffix.length()).append(value);
            builder.append(' ').append(suffix);
            value = builder;
        }
        return value.toString();
    }
}
