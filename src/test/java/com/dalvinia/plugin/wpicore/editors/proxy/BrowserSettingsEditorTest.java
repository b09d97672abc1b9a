/*
 * Registers two custom browsers, one with an empty name. It then builds the browser preference
 * page, selects its last row and fires Delete, checking that only the named browser goes.
 * Preferences are pointed at a JUnit temporary folder through a system property. Both browsers are
 * deleted again in finally because the manager is a shared instance that outlives the test.
 */
package com.dalvinia.plugin.wpicore.editors.proxy;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.CustomBrowser;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/** Delete on the browsers page removes the browser of the selected row, even when a browser without a name has no row. */
class BrowserSettingsEditorTest
{
    @TempDir
    Path _prefs;

    @Test
    void deleteRemovesTheSelectedRowsBrowser()
    {
        // Points preference storage at this test's temporary folder before the manager and
        // browsers are used.
        System.setProperty("wpicore.preferences", _prefs.toString());
        BrowserConfigurationManager manager = BrowserConfigurationManager.getInstance();
        Browser unnamed = new CustomBrowser("", _prefs.toString());
        Browser second = new CustomBrowser("Second", _prefs.toString());
        manager.addBrowser(unnamed);
        manager.addBrowser(second);
        Shell shell = new Shell(Display.getDefault());
        try (MockedStatic<Platform> platform = Mockito.mockStatic(Platform.class))
        {
            BrowserSettingsPreferencePage page = new BrowserSettingsPreferencePage();
            page.createControl(shell);
            // the last row is "Second"; the unnamed browser before it has no row
            page.getTable().setSelection(page.getTable().getItemCount() - 1);
            // Setting the selection in code sends no SWT event, so the selection listeners are
            // fired by hand to make the page take up the row.
            page.getTable().notifyListeners(SWT.Selection, null);
            page.getButtonColumn().getChildren()[1].notifyListeners(SWT.Selection, null); // Delete
            assertNull(manager.getBrowser("Second"));
            // The unnamed browser survives. This shows the row was mapped to its own browser
            // rather than taken by position in the manager's list, where the unnamed one comes
            // first.
            assertNotNull(manager.getBrowser(""));
        }
        finally
        {
            shell.dispose();
            manager.delete(unnamed);
            manager.delete(second);
        }
    }
}
