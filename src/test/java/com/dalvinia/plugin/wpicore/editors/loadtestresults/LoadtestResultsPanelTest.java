/*
 * Builds a LoadtestResultsPanel for a small generated result while WpiCore returns stored defaults
 * asking for a 3 x 3 grid. It then saves the panel's settings and checks that a ninth chart entry
 * was written to the result's parent profile. AsyncUpdater is given the display before the panel
 * is made. The finally block drains pending events before disposing the shell, so queued updates
 * do not reach disposed widgets.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dalvinia.datamodel.MetricsTest;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/** A 3 x 3 grid saved as the default gives a new result nine charts, and their settings save. */
class LoadtestResultsPanelTest
{
    @Test
    void aDefaultGridOfNineChartsSaves()
    {
        DialogSettings defaults = new DialogSettings("editor.loadtestresult");
        defaults.put("rows", 3);
        defaults.put("columns", 3);
        LoadtestResult result = MetricsTest.result(MetricsTest.testcase(100, 200));
        Shell shell = new Shell(Display.getDefault());
        AsyncUpdater.getInstance().setDisplay(Display.getDefault()); // as the plug-in does when it starts
        try (MockedStatic<Platform> platform = Mockito.mockStatic(Platform.class);
            MockedStatic<WpiCore> core = Mockito.mockStatic(WpiCore.class))
        {
            WpiCore plugin = Mockito.mock(WpiCore.class);
            // Only this settings key is stubbed, so the grid size comes from these defaults alone.
            Mockito.when(plugin.getSettings("editor.loadtestresult")).thenReturn(defaults);
            core.when(WpiCore::getDefault).thenReturn(plugin);
            LoadtestResultsPanel panel = new LoadtestResultsPanel(shell, result, false);
            panel.saveSettings();
            // With nine charts numbered from chart0, chart8 is the last. It is present only if the
            // 3 x 3 defaults were applied and saved to the "chartpanel" report settings.
            assertNotNull(result.getParentProfile().getReportSettings("chartpanel").getString("chart8"));
        }
        finally
        {
            // the panel's deferred label updates run before its widgets go
            while (shell.getDisplay().readAndDispatch())
            {
            }
            shell.dispose();
        }
    }
}
