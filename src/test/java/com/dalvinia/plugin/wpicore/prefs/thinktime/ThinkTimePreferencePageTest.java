/*
 * Drives the think-time preference page without a workbench. The page is built on a plain shell,
 * and its Add button is pressed by sending it a selection event. OK and Cancel are then checked
 * against the generators file in a temporary preferences folder and against the generator count in
 * ThinkTimeGenerator.
 */
package com.dalvinia.plugin.wpicore.prefs.thinktime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/** The think-time page's OK applies its widget and writes the generators' file; Cancel reads it again. */
class ThinkTimePreferencePageTest
{
    @TempDir
    Path _prefs;

    @Test
    void okWritesTheGeneratorsFileCancelReadsItAgain()
    {
        // Points the preferences folder at the test's temporary directory before the page is made,
        // so the thinktime.ser written on OK lands there.
        System.setProperty("wpicore.preferences", _prefs.toString());
        Shell shell = new Shell(Display.getDefault());
        // outside the platform no bundle holds the icons: each is the missing-image placeholder
        try (MockedStatic<Platform> platform = Mockito.mockStatic(Platform.class))
        {
            ThinkTimePreferencePage page = new ThinkTimePreferencePage();
            page.createControl(shell);
            page.getButtonColumn().getChildren()[0].notifyListeners(SWT.Selection, null); // Add
            assertTrue(page.performOk());
            assertTrue(new File(_prefs.toFile(), "thinktime.ser").length() > 0);
            // The count right after OK is the saved state; Cancel after one more Add must bring
            // the list back to it.
            int saved = ThinkTimeGenerator.getGenerators().size();
            page.getButtonColumn().getChildren()[0].notifyListeners(SWT.Selection, null); // Add
            assertTrue(page.performCancel());
            assertEquals(saved, ThinkTimeGenerator.getGenerators().size());
        }
        finally
        {
            shell.dispose();
        }
    }
}
