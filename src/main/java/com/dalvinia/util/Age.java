/*
 * Breaks a millisecond span into counts of days, hours, minutes and seconds by dividing from the
 * largest unit down, keeping each non-zero count as an AgeComponent. Sub-second remainders are
 * dropped and the sign is ignored. measureTimeSince measures from a Date to now, and formatTimeAgo
 * shows only the largest component as localised text.
 */
package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.webperfcenter.util.TextFactory;

/**
 * A time span split into whole days, hours, minutes and seconds, largest first (e.g. 2 hours,
 * 5 minutes). Only the non-zero parts are kept; a span under a second is "0 seconds".
 */
public class Age
{
    /** The units of an age, smallest first. */
    public enum Unit
    {
        /**
         * Sizes in milliseconds, declared smallest first; the constructor walks values() backwards
         * and relies on this order.
         */
        SECONDS(1000L), MINUTES(60000L), HOURS(3600000L), DAYS(86400000L);

        Unit(long ms)
        {
            _ms = ms;
        }

        private final long _ms;
    }

    /** One part of an age: a count of one unit. */
    public static class AgeComponent
    {
        AgeComponent(long value, Unit unit)
        {
            _value = value;
            _unit = unit;
        }

        public Unit getUnit()
        {
            return _unit;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof AgeComponent && ((AgeComponent) o)._value == _value && ((AgeComponent) o)._unit == _unit;
        }

        @Override
        public int hashCode()
        {
            return Long.hashCode(_value) * 31 + _unit.hashCode();
        }

        /** E.g. "5 minutes". */
        @Override
        public String toString()
        {
            // Text is looked up by the unit name, for example Age.MINUTES, with the count as its
            // argument.
            return TextFactory.getText("Age." + _unit.name(), _value);
        }

        private final long _value;
        private final Unit _unit;
    }

    public Age(long milliseconds)
    {
        // The sign is dropped, so a span an hour ahead and a span an hour back give the same
        // parts.
        long rest = Math.abs(milliseconds);
        Unit[] units = Unit.values();
        for (int i = units.length - 1; i >= 0; i--)
        {
            // With 7,500,000 ms: days 0; hours 2, leaving 300,000; minutes 5, leaving 0; seconds
            // 0. This keeps [2 hours, 5 minutes].
            long count = rest / units[i]._ms;
            rest -= count * units[i]._ms;
            if (count > 0)
                _values.add(new AgeComponent(count, units[i]));
        }
        // Under 1000 ms every count is zero, so a 0-seconds component keeps the list non-empty,
        // which formatTimeAgo relies on when it reads element 0.
        if (_values.isEmpty())
            _values.add(new AgeComponent(0, Unit.SECONDS));
    }

    /** The age of something that started at the given time (a later time gives the time until it). */
    public static Age measureTimeSince(Date start)
    {
        return new Age(System.currentTimeMillis() - start.getTime());
    }

    /** The largest part of the time between now and the given time, e.g. "3 hours". */
    public static String formatTimeAgo(Date time)
    {
        return measureTimeSince(time).getValues().get(0).toString();
    }

    /** The non-zero parts, largest unit first. */
    public List<AgeComponent> getValues()
    {
        // The list itself, not a copy.
        return _values;
    }

    private final List<AgeComponent> _values = new ArrayList<AgeComponent>();
}
