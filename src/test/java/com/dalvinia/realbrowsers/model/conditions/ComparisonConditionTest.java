/*
 * Tests ComparisonCondition on fixed values, so no browser context is needed and null is passed to
 * isSatisfied. One test covers comparisons, inversion and unreadable numbers. The other shows that
 * replacing a side through RIGHT_HAND_SIDE yields a new condition that keeps the inverted flag.
 */
package com.dalvinia.realbrowsers.model.conditions;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparison;
import com.dalvinia.realbrowsers.model.conditions.comparison.ComparisonCondition;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

class ComparisonConditionTest
{
    @SuppressWarnings("rawtypes")
    private static DataSource value(String text)
    {
        return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), text);
    }

    /**
     * Builds the condition from two fixed sides, sets inversion, and evaluates it with a null
     * context.
     */
    private static boolean holds(BinaryComparison comparison, String lhs, String rhs, boolean inverted)
    {
        ComparisonCondition condition = new ComparisonCondition(comparison, value(lhs), value(rhs));
        condition.setInverted(inverted);
        return condition.isSatisfied(null);
    }

    @Test
    void comparesTheTwoSides()
    {
        assertTrue(holds(BinaryComparison.CONTAINS, "Welcome back, Ann", "Ann", false));
        assertFalse(holds(BinaryComparison.CONTAINS, "Welcome back, Ann", "Ann", true));
        assertTrue(holds(BinaryComparison.MATCHES_REGEX, "Order #123", "Order #\\d+", false));
        // A left side with a leading space still compares: " 9" is taken as less than "10".
        assertTrue(holds(BinaryComparison.LESS_THAN, " 9", "10", false));
        assertFalse(holds(BinaryComparison.EQUALS, "a", "b", false));
        // numbers that cannot be read fail the condition, inverted or not
        assertFalse(holds(BinaryComparison.GREATER_THAN, "many", "1", false));
        assertFalse(holds(BinaryComparison.GREATER_THAN, "many", "1", true));
    }

    @Test
    void editingASideKeepsTheRest()
    {
        ComparisonCondition condition = new ComparisonCondition(BinaryComparison.STARTS_WITH, value("abc"), value("x"));
        condition.setInverted(true);
        // set returns a new condition and leaves the original alone. The original asks whether
        // "abc" starts with "x", which is false, and inverted it is true. The edited one asks
        // whether "abc" starts with "a", which is true, and inverted it is false.
        ComparisonCondition edited = ComparisonCondition.RIGHT_HAND_SIDE.set(condition, value("a"));
        assertNotSame(condition, edited);
        assertTrue(edited.isInverted());
        assertFalse(edited.isSatisfied(null));
        assertTrue(condition.isSatisfied(null));
    }
}
