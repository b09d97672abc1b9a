/*
 * Checks two editor rules that need no load test run. The first is how each kind of StatusMessage
 * sets isWarning and enableTestStartButton. The second is what ProfileEditTable shows for a
 * profile whose only entry has weight zero. The table test builds real SWT widgets. It mocks
 * Platform and WpiCore statically while the table lives, gives the table an in-memory
 * DialogSettings for its columns, and disposes the shell in finally.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.repository.Repository;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;

/**
 * Rules of the load test configuration editor: which validation messages block the Start button, and
 * what the profile table shows.
 */
class LoadtestConfigRulesTest
{
    @Test
    void onlyPlainWarningsBlockTheStartButton()
    {
        // A plain warning both counts as a warning and keeps Start disabled.
        StatusMessage blocking = StatusMessage.createWarning("too few users");
        assertTrue(blocking.isWarning());
        assertFalse(blocking.enableTestStartButton());

        // The bypassable kind is still a warning but leaves Start enabled, and it carries the help
        // id given as its third argument.
        StatusMessage bypassable = StatusMessage.createBypassableWarningWithHelp("mixed", null, "help_id");
        assertTrue(bypassable.isWarning());
        assertTrue(bypassable.enableTestStartButton());
        assertEquals("help_id", bypassable.getHelpFile());

        // Info is not a warning and leaves Start enabled.
        StatusMessage info = StatusMessage.createInfo("user limit", null);
        assertFalse(info.isWarning());
        assertTrue(info.enableTestStartButton());
    }

    @Test
    void aProfileWhoseWeightsAreAllZeroShowsABlankPercentage()
    {
        LoadProfile profile = new LoadProfile("lp");
        LoadProfileEntry entry = new LoadProfileEntry(new HTTPTestCase("tc"));
        // With 0 as the only weight the weights sum to 0, so there is no total to take a share of,
        // and the table must show an empty percentage instead of a number.
        entry.setWeight(0);
        profile.add(entry);
        EditPanelUser user = Mockito.mock(EditPanelUser.class);
        Shell shell = new Shell(Display.getDefault());
        // outside the platform no bundle holds the icons (each is the missing-image placeholder)
        // and no plug-in keeps the column settings
        try (MockedStatic<Platform> platform = Mockito.mockStatic(Platform.class);
            MockedStatic<WpiCore> core = Mockito.mockStatic(WpiCore.class))
        {
            WpiCore plugin = Mockito.mock(WpiCore.class);
            // Any settings key gets a fresh, empty DialogSettings, so no stored column layout is
            // read.
            Mockito.when(plugin.getSettings(Mockito.anyString())).thenReturn(new DialogSettings("columns"));
            core.when(WpiCore::getDefault).thenReturn(plugin);
            ProfileEditTable table = new ProfileEditTable(shell, user);
            table.setProfile(profile, Mockito.mock(Repository.class));
            // The table widget is the first child of the ProfileEditTable composite.
            Table rows = (Table)table.getChildren()[0];
            assertEquals("", rows.getItem(0).getText(ProfileEditTable.COLUMN_PERCENT));
            // the columns after the percentage are still filled
            assertEquals("0", rows.getItem(0).getText(ProfileEditTable.COLUMN_DELAY));
        }
        finally
        {
            shell.dispose();
        }
    }
}
