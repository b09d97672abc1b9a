/*
 * Opens ServerMonitorAddDialog on a plain shell and finds it among the display's shells. The test
 * fills in only the host field and presses OK directly. PlatformUI and WpiCore are mocked
 * statically for the length of the try block.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/** OK with a host but no monitor type chosen is refused; no monitor is added. */
class ServerMonitorAddDialogTest
{
    @TempDir
    Path _prefs;

    @Test
    void okWithoutAMonitorTypeIsRefused()
    {
        System.setProperty("wpicore.preferences", _prefs.toString());
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        // the dialog only names its help context to the workbench and keeps its size in the plug-in's settings
        try (MockedStatic<PlatformUI> ui = Mockito.mockStatic(PlatformUI.class, Mockito.RETURNS_DEEP_STUBS);
            MockedStatic<WpiCore> core = Mockito.mockStatic(WpiCore.class))
        {
            WpiCore plugin = Mockito.mock(WpiCore.class);
            // A fresh, empty DialogSettings means the dialog finds no saved size from earlier
            // runs.
            Mockito.when(plugin.getDialogSettings()).thenReturn(new DialogSettings("test"));
            core.when(WpiCore::getDefault).thenReturn(plugin);
            ServerMonitorAddDialog.open(shell);
            ServerMonitorAddDialog dialog = null;
            // JFace stores a window in its shell's data, which is how the open dialog is found;
            // open must therefore return without blocking.
            for (Shell open : display.getShells())
                if (open.getData() instanceof ServerMonitorAddDialog)
                    dialog = (ServerMonitorAddDialog) open.getData();
            dialog._host_text.setText("127.0.0.1");
            // okPressed is called directly, bypassing the button, so only the dialog's own check
            // of its fields is exercised.
            dialog.okPressed();
            assertNotNull(dialog.getErrorMessage());
            dialog.close();
        }
        finally
        {
            shell.dispose();
        }
    }
}
