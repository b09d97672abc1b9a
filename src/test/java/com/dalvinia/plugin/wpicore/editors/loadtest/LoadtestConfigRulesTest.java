package com.dalvinia.plugin.wpicore.editors.loadtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Rules of the load test configuration editor: which validation messages block the Start button.
 */
class LoadtestConfigRulesTest
{
    @Test
    void onlyPlainWarningsBlockTheStartButton()
    {
        StatusMessage blocking = StatusMessage.createWarning("too few users");
        assertTrue(blocking.isWarning());
        assertFalse(blocking.enableTestStartButton());

        StatusMessage bypassable = StatusMessage.createBypassableWarningWithHelp("mixed", null, "help_id");
        assertTrue(bypassable.isWarning());
        assertTrue(bypassable.enableTestStartButton());
        assertEquals("help_id", bypassable.getHelpFile());

        StatusMessage info = StatusMessage.createInfo("user limit", null);
        assertFalse(info.isWarning());
        assertTrue(info.enableTestStartButton());
    }
}
