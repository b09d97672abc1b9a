/*
 * Stores a count and a unit as given, but compares, hashes and tests equality on the milliseconds
 * they stand for, so 60 seconds equals 1 minute. millisecondsToDuration picks the largest unit
 * that divides a millisecond count exactly, and scale rescales through it. Unit converts counts
 * between units through each unit's size in milliseconds.
 */
package com.dalvinia.util;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import com.webperfcenter.util.TextFactory;

/**
 * A length of time as a count of one unit (e.g. 5 minutes). Equal and ordered by the time it
 * stands for, whatever the unit.
 */
public final class Duration implements Comparable<Duration>, Serializable
{
    private static final long serialVersionUID = 1L;

    /** Units a duration is counted in, smallest first. */
    public enum Unit
    {
        MILLISECONDS(TimeUnit.MILLISECONDS), SECONDS(TimeUnit.SECONDS), MINUTES(TimeUnit.MINUTES), HOURS(TimeUnit.HOURS);

        Unit(TimeUnit unit)
        {
            time_unit = unit;
            // The size of one unit in milliseconds, taken from TimeUnit; for HOURS this is
            // 3,600,000.
            _ms = unit.toMillis(1);
        }

        /** The unit's name as shown to the user. */
        @Override
        public String toString()
        {
            return TextFactory.getText("Duration." + name());
        }

        public final TimeUnit time_unit;

        /** The amount of this unit in value of the source unit (fractions kept). */
        public double convert(long value, Unit source)
        {
            // Fractions are kept: 90 seconds in MINUTES is 90 * 1000 / 60000 = 1.5.
            return (double) value * source._ms / _ms;
        }

        public long toMilliSeconds(long value)
        {
            return value * _ms;
        }

        /** The unit's short name as shown to the user ("ms", "s", ...). */
        public String abbreviatedString()
        {
            return TextFactory.getText("Duration." + name() + ".abbreviated");
        }

        private final long _ms;
    }

    public static final Duration NO_DELAY = new Duration(0, Unit.MILLISECONDS);
    /**
     * 9999 hours is 35,996,400,000 ms, well within a long.
     */
    public static final Duration HOURS_9999 = new Duration(9999, Unit.HOURS);

    public Duration(long value, Unit units)
    {
        this.value = value;
        this.units = units;
    }

    /** The duration of the given milliseconds, in the largest unit that holds it exactly. */
    public static Duration millisecondsToDuration(long ms)
    {
        Unit[] units = Unit.values();
        // Tries HOURS, then MINUTES, then SECONDS. The loop stops above index 0 because every
        // count fits MILLISECONDS. For 90000 ms, 90000 % 60000 is 30000, so the result is 90
        // SECONDS. A count of 0 ms gives 0 HOURS.
        for (int i = units.length - 1; i > 0; i--)
        {
            if (ms % units[i]._ms == 0)
                return new Duration(ms / units[i]._ms, units[i]);
        }
        return new Duration(ms, Unit.MILLISECONDS);
    }

    public static Duration min(Duration a, Duration b)
    {
        // On a tie, returns a.
        return a.compareTo(b) <= 0 ? a : b;
    }

    /** The whole count of the given unit in this duration. */
    public long getValue(Unit unit)
    {
        // Truncates: 90 seconds in MINUTES gives 1.
        return toMilliSeconds() / unit._ms;
    }

    /** This duration in the given time unit (truncated). */
    public long getValue(TimeUnit unit)
    {
        // TimeUnit.convert truncates, and it saturates at the long limits on overflow.
        return unit.convert(value, units.time_unit);
    }

    public long toMilliSeconds()
    {
        return units.toMilliSeconds(value);
    }

    /** This duration times factor, rounded to the millisecond. */
    public Duration scale(double factor)
    {
        // One minute scaled by 1.5 gives 90000 ms, which is returned as 90 SECONDS.
        return millisecondsToDuration(Math.round(toMilliSeconds() * factor));
    }

    public int compareTo(Duration o)
    {
        return Long.compare(toMilliSeconds(), o.toMilliSeconds());
    }

    @Override
    public boolean equals(Object o)
    {
        // The unit is ignored, so 1 MINUTES equals 60 SECONDS; hashCode uses the same
        // milliseconds.
        return o instanceof Duration && ((Duration) o).toMilliSeconds() == toMilliSeconds();
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(toMilliSeconds());
    }

    @Override
    public String toString()
    {
        // Prints the stored count and the unit's localised name without normalising, so equal
        // durations can print differently.
        return value + " " + units;
    }

    public final long value;
    public final Unit units;
}
