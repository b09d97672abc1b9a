package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class NaturalComparatorTest
{
    @SuppressWarnings("unchecked")
    @Test
    void numbersInsideTextCompareByValueAndNullsComeFirst()
    {
        List<Object> names = Arrays.asList("page10", "Page2", null, "page2", "page02b", "page1");
        names.sort(new NaturalComparator());
        assertEquals(Arrays.asList(null, "page1", "Page2", "page2", "page02b", "page10"), names);

        List<Object> numbers = Arrays.asList(10L, null, 2L, 33L);
        numbers.sort(new NaturalComparator());
        assertEquals(Arrays.asList(null, 2L, 10L, 33L), numbers);

        numbers.sort(NotComparator.not(new NaturalComparator()));
        assertEquals(Arrays.asList(33L, 10L, 2L, null), numbers);
    }
}
