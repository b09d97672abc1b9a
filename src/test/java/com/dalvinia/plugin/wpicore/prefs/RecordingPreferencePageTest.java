/*
 * Builds the recording preference page in a plain shell outside the Eclipse platform, with the
 * Platform and WpiCore statics mocked and the plug-in returning an in-memory PreferenceStore. The
 * test clears the first text field, ticks the streaming checkbox and presses OK. OK must succeed
 * and streaming must be saved to the SystemProperties singleton, while the cleared timeout leaves
 * the stored value unchanged.
 */
package com.dalvinia.plugin.wpicore.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/** OK on the recording page with the activity timeout cleared saves the other settings. */
class RecordingPreferencePageTest
{
    @TempDir
    Path _prefs;

    @Test
    void okWithAnEmptyTimeoutSavesTheOtherSettings()
    {
        System.setProperty("wpicore.preferences", _prefs.toString());
        SystemProperties props = SystemProperties.getInstance();
        // Starts the setting as false, so a true value afterwards can only come from the page's
        // save.
        props.setStreamingEnabled(false);
        // The timeout before the page opens is the value expected after OK.
        int timeout = props.getActivityBasedGroupingTimeout();
        Shell shell = new Shell(Display.getDefault());
        // outside the platform no bundle holds the icons: each is the missing-image placeholder
        try (MockedStatic<Platform> platform = Mockito.mockStatic(Platform.class);
            MockedStatic<WpiCore> core = Mockito.mockStatic(WpiCore.class))
        {
            WpiCore plugin = Mockito.mock(WpiCore.class);
            Mockito.when(plugin.getPreferenceStore()).thenReturn(new PreferenceStore());
            core.when(WpiCore::getDefault).thenReturn(plugin);
            RecordingPreferencePage page = new RecordingPreferencePage();
            // Deep stubs make chained calls on the workbench return mocks instead of null during
            // init.
            page.init(Mockito.mock(IWorkbench.class, Mockito.RETURNS_DEEP_STUBS));
            page.createControl(shell);
            // The first Text found depth-first is emptied.
            find(shell, Text.class, null).setText("");
            Button streaming = find(shell, Button.class, TextFactory.getText("RecordingPreferencePage.recording.streaming"));
            streaming.setSelection(true);
            // setSelection fires no event, so the selection is announced for the page's listeners
            // to see.
            streaming.notifyListeners(SWT.Selection, null);
            assertTrue(page.performOk());
            assertTrue(props.isStreamingEnabled());
            assertEquals(timeout, props.getActivityBasedGroupingTimeout());
        }
        finally
        {
            shell.dispose();
        }
    }

    /** The first control of the type, with the text when one is given, under the composite. */
    private static <T extends Control> T find(Composite parent, Class<T> type, String text)
    {
        for (Control child : parent.getChildren())
        {
            // The cast to Button happens whenever a text is given, so a text filter only works
            // with a Button type.
            if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText())))
                return type.cast(child);
            if (child instanceof Composite)
            {
                T found = find((Composite) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
