/*
 * Checks the duration texts of DateUtil and DurationFormat2 and that the elapsed-time form parses
 * back to the same milliseconds.
 */
package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class DurationFormattingTest
{
    @Test
    void durationsShowSecondsUnderAMinuteAndAClockAbove()
    {
        assertEquals("0.35 sec", DateUtil.toDurationString(350, 2));
        // 5999 ms with no decimals gives 5, not 6: the seconds are cut, not rounded.
        assertEquals("5 sec", DateUtil.toDurationString(5999, 0));
        assertEquals("1:05", DateUtil.toDurationString(65000, 0));
        // 3723500 ms is 1 h 2 min 3.5 s; from a minute up the text is a clock, with the decimals
        // on the seconds.
        assertEquals("1:02:03.5", DateUtil.toDurationString(3723500, 1));
        assertEquals("-3 sec", DateUtil.toDurationString(-3000, 0));
    }

    @Test
    void elapsedTimeStringsParseBack()
    {
        // The elapsed form always shows the hours, even when they are zero.
        assertEquals("0:00:05", DateUtil.toElapsedTimeString(5000, 0));
        assertEquals(3723500, DateUtil.parseDurationString(DateUtil.toElapsedTimeString(3723500, 1)));
        // Two fields are read as minutes and seconds: 1 min 30.5 s is 90500 ms; a lone number is
        // seconds.
        assertEquals(90500, DateUtil.parseDurationString("1:30.5"));
        assertEquals(7000, DateUtil.parseDurationString("7"));
        assertThrows(NumberFormatException.class, () -> DateUtil.parseDurationString("1:x"));
        // More than three fields is refused, as are non-digits and empty text.
        assertThrows(NumberFormatException.class, () -> DateUtil.parseDurationString("1:2:3:4"));
        assertThrows(NumberFormatException.class, () -> DateUtil.parseDurationString(""));
    }

    @Test
    void cellFormatShowsOnlyTheDecimalsAValueNeeds()
    {
        // Sets the JVM default locale for the rest of the run so that the decimal separator is a
        // point.
        Locale.setDefault(Locale.US);
        DurationFormat2 format = new DurationFormat2(0);
        assertEquals("0.35 sec", format.format(350L));
        assertEquals("2 sec", format.format(2000L));
        // Decimals follow the value: 1205 ms needs three, 350 ms two, 2000 ms none.
        assertEquals("1.205 sec", format.format(1205L));
        assertEquals("2:00", format.format(120000L));
        assertEquals(1500L, ((Number) format.parseObject("1.5 sec", new java.text.ParsePosition(0))).longValue());
        assertEquals("1.25s", DateUtil.toSimpleSecondsString(1250));
    }
}
