/*
 * Exercises small utility rules, one test each, with no shared state. It covers natural string
 * ordering, array encoding, the property map's string round trip, duration and age units, and
 * version comparison. It also covers range overlap, merged modifications, lengthy operation
 * listeners and user messages taken from wrapped exceptions.
 */
package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

class UtilRulesTest
{
    @Test
    void naturalOrderComparesNumbersByValue()
    {
        List<String> names = new ArrayList<String>(Arrays.asList("item 10", "Item 9", "item 009b", "abc"));
        // Digit runs compare by numeric value and letters ignore case, so "Item 9" sorts before
        // "item 10"; "item 009b" also has the value 9 and comes after "Item 9".
        names.sort(StringUtils::naturalCompare);
        assertEquals(Arrays.asList("abc", "Item 9", "item 009b", "item 10"), names);
    }

    @Test
    void arraysSurviveEncoding()
    {
        String[] values = { "a:b", "c\\d", "" };
        // The values include a colon, a backslash and an empty string, which the encoding must
        // carry so that decoding returns the same three entries.
        assertArrayEquals(values, StringUtils.decodeArray(StringUtils.encodeArray(values)));
        assertArrayEquals(new int[] { 3, 40 }, StringUtils.decodeIntegerArray(StringUtils.encodeIntegerArray(new int[] { 3, 40 })));
        // A non-numeric entry makes integer decoding throw rather than skip the entry.
        assertThrows(NumberFormatException.class, () -> StringUtils.decodeIntegerArray("Name:Value"));
        // Items are joined with commas, with "and" before the last one.
        assertEquals("a, b and c", StringUtils.formatForHumans(Arrays.asList("a", "b", "c")));
    }

    @Test
    void propertyMapRoundTripsAndReportsMissingKeys()
    {
        PropertyMap map = new PropertyMap();
        map.setInt("rows", 2);
        map.setStringArray("views", new String[] { "a", "b:c" });
        PropertyMap copy = new PropertyMap();
        // Saving to a string and loading it into a fresh map must keep both the int and the array,
        // including the colon inside "b:c".
        copy.loadFromString(map.saveToString());
        assertEquals(2, copy.getInt("rows"));
        assertArrayEquals(new String[] { "a", "b:c" }, copy.getStringArray("views"));
        // A missing key gives the passed default from the defaulted getter and null from
        // getString, but getInt without a default throws NoSuchElementException.
        assertEquals(-1, copy.getLong("missing", -1));
        assertNull(copy.getString("missing"));
        assertThrows(NoSuchElementException.class, () -> copy.getInt("cols"));
    }

    @Test
    void durationsPickTheLargestExactUnitAndConvertWithFractions()
    {
        // 120000 ms is exactly 2 minutes, so MINUTES is picked; 1500 ms is not a whole number of
        // seconds, so it stays in milliseconds.
        assertEquals(Duration.Unit.MINUTES, Duration.millisecondsToDuration(120000).units);
        assertEquals(Duration.Unit.MILLISECONDS, Duration.millisecondsToDuration(1500).units);
        // 450000 ms is 450 s, or 7.5 minutes, so the conversion keeps the fraction.
        assertEquals(7.5, Duration.Unit.MINUTES.convert(450000, Duration.Unit.MILLISECONDS));
        // Equality compares the span of time, not the unit it is written in.
        assertEquals(new Duration(60, Duration.Unit.MINUTES), new Duration(1, Duration.Unit.HOURS));
        assertEquals(1500, new Duration(1, Duration.Unit.SECONDS).scale(1.5).toMilliSeconds());
    }

    @Test
    void ageKeepsNonZeroPartsLargestFirst()
    {
        // Two hours and five seconds, given negated, still gives two parts: the zero minutes are
        // dropped and hours come first.
        Age age = new Age(-(2 * 3600000L + 5000L));
        assertEquals(2, age.getValues().size());
        assertEquals(Age.Unit.HOURS, age.getValues().get(0).getUnit());
        // Even 300 reports SECONDS as its first unit.
        assertEquals(Age.Unit.SECONDS, new Age(300).getValues().get(0).getUnit());
    }

    @Test
    void versionsCompareByNumericParts()
    {
        // Parts compare as numbers, so 10 beats 9 in the second part whatever the third part
        // holds.
        assertTrue(new Version("6.10").compareTo(new Version("6.9.3")) > 0);
        // Trailing zero parts do not affect equality.
        assertEquals(new Version("6.0"), new Version("6.0.0"));
        // An empty version sorts below any numbered one.
        assertTrue(new Version("").compareTo(new Version("0.1")) < 0);
        assertTrue(Utils.checkBoundries(new Version("5"), new Version("6.1"), null));
        assertFalse(Utils.checkBoundries(0, 3, 3));
    }

    @Test
    void rangesOverlapAndInsertionPointsTouchTheirNeighbours()
    {
        // Read as start and length pairs, 10..20 and 14..26 share 14..20.
        assertTrue(Coordinates1D.doRangesOverlap(10, 10, 14, 12));
        // 0..5 and 5..10 only meet at 5 and do not overlap, but a zero-length range at 5 counts as
        // overlapping the 0..5 range it touches.
        assertFalse(Coordinates1D.doRangesOverlap(0, 5, 5, 5));
        assertTrue(Coordinates1D.doRangesOverlap(5, 0, 0, 5));
        List<SimpleRegion> regions = Arrays.asList(new SimpleRegion(0, 5), new SimpleRegion(5, 5), new SimpleRegion(20, 1));
        // The region 4..6 conflicts with 0..5 and with the empty region at 5, but not with 20..21;
        // the conflicts come back in list order.
        assertEquals(regions.subList(0, 2), Coordinates1D.findConflicts(4, 2, regions).getConflicts());
    }

    @Test
    void mergedModificationsApplyInOrder()
    {
        Modification<String> exclaim = s -> s + "!";
        // TRIM runs first and then the exclamation mark is appended, so "  a " becomes "a!"; the
        // reverse order would give "a !".
        assertEquals("a!", Modifications.merge(Modifications.TRIM, exclaim).modify("  a "));
        // A constant modification ignores its input.
        assertEquals("x", Modifications.modify(Modifications.constant("x"), "y"));
    }

    @Test
    void lengthyOperationTellsLateListenersAtOnce()
    {
        LengthyOperationException ex = new LengthyOperationException();
        List<Object> results = new ArrayList<Object>();
        ex.addLengthyOperationListener((op, result) -> results.add(result));
        // The second listener is added after completion and is called at once with the stored
        // result, hence two "done" entries.
        ex.operationCompleted(this, "done");
        ex.addLengthyOperationListener((op, result) -> results.add(result));
        assertEquals(Arrays.asList("done", "done"), results);
    }

    @Test
    void messageForUserSkipsWrappers()
    {
        Exception inner = new IllegalStateException("disk full");
        // The message comes from the innermost cause, past both wrapping exceptions.
        assertEquals("disk full", ExceptionUtils.getMessageForUser(new java.lang.reflect.InvocationTargetException(new RuntimeException(inner))));
        assertEquals(inner, ExceptionUtils.findCause(new RuntimeException(inner), IllegalStateException.class));
    }
}
