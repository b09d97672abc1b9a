/*
 * Checks the value generators: random strings from a character set within a length range, a
 * numeric sequence with a prefix and suffix, values repeated or picked at random from a list, and
 * an early stop. Each generate call takes the count wanted and an AtomicBoolean that must stay
 * true for generation to go on.
 */
package com.dalvinia.util.generators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class DataGeneratorTest
{
    @Test
    void randomValuesUseTheCharactersAndLengths()
    {
        List<String> values = new RandomDataGenerator("ab", 2, 4).generate(200, new AtomicBoolean(true));
        assertEquals(200, values.size());
        for (String v : values)
            assertTrue(v.matches("[ab]{2,4}"), v);
        // Over 200 values, both the shortest and the longest length are expected to appear, so
        // both length bounds are inclusive.
        assertTrue(values.stream().anyMatch(v -> v.length() == 2) && values.stream().anyMatch(v -> v.length() == 4));
    }

    @Test
    void sequenceCountsFromStartByStep()
    {
        // Start 10 and step 5 give 10, 15 and 20, each wrapped in "u" and "x".
        assertEquals(Arrays.asList("u10x", "u15x", "u20x"),
            new SequentialDataGenerator(10, 5, "u", "x").generate(3, new AtomicBoolean(true)));
    }

    @Test
    void listRepeatsInOrderOrPicksFromIt()
    {
        List<String> source = Arrays.asList("a", "b");
        // Without random picks, the list starts over from its first item once it is used up.
        assertEquals(Arrays.asList("a", "b", "a"), new ListDataGenerator(source, false).generate(3, new AtomicBoolean(true)));
        // Random picks only ever come from the source list.
        assertTrue(source.containsAll(new ListDataGenerator(source, true).generate(20, new AtomicBoolean(true))));
    }

    @Test
    void stopsWhenTheFlagIsCleared()
    {
        // A flag that is false from the start gives no values, even though 5 were asked for.
        assertEquals(0, DataGenerator.DEFAULT.generate(5, new AtomicBoolean(false)).size());
    }
}
