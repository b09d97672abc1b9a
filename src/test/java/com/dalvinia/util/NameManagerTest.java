/*
 * Checks how display names split into a base name, bracketed tags and a trailing numeric index,
 * and how a free name is chosen against existing names.
 */
package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NameManagerTest
{
    @Test
    void parsesBaseTagsAndIndex()
    {
        NameManager.ParsedName name = NameManager.parseName("Login [slow] (12)");
        assertEquals("Login", name.getBaseName());
        assertEquals(" [slow]", name.getTags());
        assertEquals(12, name.getIndex());
        assertEquals(" (12)", name.getIndexString());
        // "(name)" is not a number, so no index string is split off.
        assertEquals("", NameManager.parseName("Plain (name)").getIndexString());
    }

    @Test
    void synthesizesTheNextFreeIndex()
    {
        assertEquals("New", NameManager.synthesizeName("New", Arrays.asList("Other")));
        // The comparison ignores case, so "new" takes the plain name and the first free index, 2,
        // is used.
        assertEquals("New (2)", NameManager.synthesizeName("New", Arrays.asList("new")));
        // Only names with the same base count, so "Newer (9)" is ignored; the highest index in use
        // is 3, which gives 4.
        assertEquals("New (4)", NameManager.synthesizeName("New (2)", Arrays.asList("New", "New (2)", "New (3)", "Newer (9)")));
    }
}
