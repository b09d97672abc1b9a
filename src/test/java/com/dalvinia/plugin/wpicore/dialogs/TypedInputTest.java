/*
 * Converts typed dialog text. A command line is split into words with whole-number arguments
 * turned into integers, and a location string becomes a URL.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * What the user types into the engine command and URL import dialogs becomes: command words with
 * numeric arguments as numbers; a URL, or a plain path as a file URL.
 */
class TypedInputTest
{
    @Test
    void engineCommandArgumentsThatAreWholeNumbersAreSentAsIntegers()
    {
        // Leading, trailing and repeated spaces are dropped. "250" becomes the Integer 250.
        assertArrayEquals(new Object[] { "setMaximumCapacity", 250 }, CommandDialog.parse("  setMaximumCapacity   250 "));
        // "1.5" is not a whole number, so it stays a String, and so does "k".
        assertArrayEquals(new Object[] { "setGlobalVariable", "k", "1.5" }, CommandDialog.parse("setGlobalVariable k 1.5"));
        assertArrayEquals(new Object[0], CommandDialog.parse("   "));
    }

    @Test
    void importLocationIsAUrlOrAFile() throws Exception
    {
        assertEquals("http://127.0.0.1/rule.properties", UrlImportDialog.toUrl("http://127.0.0.1/rule.properties").toString());
        File file = new File("rules/my rule.properties");
        // A plain relative path with a space becomes the same file URL that File.toURI produces,
        // with the space escaped. An empty string gives null.
        assertEquals(file.toURI().toURL(), UrlImportDialog.toUrl(file.getPath()));
        assertNull(UrlImportDialog.toUrl(""));
    }
}
