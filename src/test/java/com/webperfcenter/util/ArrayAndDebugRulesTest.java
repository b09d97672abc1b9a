/*
 * Checks three helpers: ArrayUtils operations that build new arrays except when nothing changes,
 * DebugProperties switching named debug states and named static boolean fields on and off while
 * counting only real changes, and the Debug log writing a message and an exception where
 * copyLogContents can read them back.
 */
package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ArrayAndDebugRulesTest
{
    /**
     * Public and static so that DebugProperties can set it from the name built of this class's
     * name plus the field name.
     */
    public static boolean _debug_flag;

    @Test
    void unchangedListenerArraysKeepTheirIdentity()
    {
        String[] listeners = ArrayUtils.addTo(new String[] { "a", "b" }, "c");
        // Removing an element that is absent returns the same array object, not a copy.
        assertSame(listeners, ArrayUtils.removeFrom(listeners, "x"));
        assertArrayEquals(new String[] { "a", "c" }, ArrayUtils.removeFrom(listeners, "b"));
        // Moves "c" to index 0 and keeps the order of the rest: {a, b, c} becomes {c, a, b}.
        assertArrayEquals(new String[] { "c", "a", "b" }, ArrayUtils.rotateToIndex(listeners, "c", 0));
        assertArrayEquals(new String[] { "x", "y", "a", "b", "c" }, ArrayUtils.insert(listeners, new String[] { "x", "y" }, 0));
    }

    @Test
    void activatingFlagsCountsOnlyChangesAndSetsNamedFields()
    {
        String field = ArrayAndDebugRulesTest.class.getName() + "._debug_flag";
        ClassLoader loader = getClass().getClassLoader();
        // Both settings were off, so both count: the named debug state and the field.
        assertEquals(2, DebugProperties.activateSettings(Arrays.asList("Test.progress", field), loader));
        assertTrue(DebugProperties.getDebugState("Test.progress"));
        assertTrue(_debug_flag);
        // Activating a setting that is already active changes nothing and counts 0.
        assertEquals(0, DebugProperties.activateSettings(Arrays.asList("Test.progress"), loader));
        assertEquals(2, DebugProperties.deactivateSettings(Arrays.asList("Test.progress", field), loader));
        assertFalse(DebugProperties.getDebugState("Test.progress"));
        assertFalse(_debug_flag);
    }

    @Test
    void debugOutputReachesTheLogFile()
    {
        Debug.log.out("marker-line", new IllegalStateException("boom"));
        StringBuilder buffer = new StringBuilder();
        ((FileAndConsoleLogger) Debug.log).copyLogContents(buffer);
        assertTrue(buffer.toString().contains("marker-line"));
        assertTrue(buffer.toString().contains("IllegalStateException: boom"));
    }
}
