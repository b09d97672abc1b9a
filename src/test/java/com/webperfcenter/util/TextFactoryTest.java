/*
 * Checks that TextFactory answers an unknown key with a marker text instead of failing, and fills
 * known texts with their arguments.
 */
package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TextFactoryTest
{
    @Test
    void missingKeyGivesAVisibleMarkerInsteadOfFailing()
    {
        assertFalse(TextFactory.isTextExists("No.such.key"));
        assertEquals("(No.such.key){Missing Text Resource}", TextFactory.getText("No.such.key"));
        // The marker is the same whether or not arguments are given.
        assertEquals("(No.such.key){Missing Text Resource}", TextFactory.getText("No.such.key", 3));
        assertEquals("(No.such.key){Missing Text Resource}", TextFactory.getTranslatableText("No.such.key").params("x").toString());
    }

    @Test
    void textsAreFilledWithTheirArguments()
    {
        assertTrue(TextFactory.isTextExists("DiagnosticsPreferencePage.message.activate"));
        // Depends on the bundle text for this key taking the count as its one argument.
        assertEquals("3 diagnostic flags activated.", TextFactory.getText("DiagnosticsPreferencePage.message.activate", 3));
        assertArrayEquals(new String[] { "None", "URL decode" },
            TextFactory.getTextForAll(new String[] { "None", "ExtractorConfigurationPanel.convert_decode" }));
        assertEquals("None", TextFactory.getDefaultFactory().getUnifiedBundle().getString("None"));
    }
}
