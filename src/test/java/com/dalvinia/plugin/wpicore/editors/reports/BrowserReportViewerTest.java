/*
 * Drives BrowserReportViewer's history with three sections of one report. Every section the viewer
 * announces to its navigation listener is recorded in shown. The last entry of shown is the
 * section reached after each back or forward step. isBackEnabled and isForwardEnabled are checked
 * where the history has nothing behind or ahead.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

/**
 * The report viewer's history: back and forward move through the sections shown, and showing a
 * new section from an earlier one drops the sections ahead, as in a web browser.
 */
class BrowserReportViewerTest
{
    @Test
    void backAndForwardFollowTheSectionsShown()
    {
        Shell shell = new Shell(Display.getDefault());
        try
        {
            // CompoundReport is made concrete with an empty anonymous subclass.
            CompoundReport report = new CompoundReport("Report", "test") {};
            ReportSection a = new CompoundSection("a", "A");
            ReportSection b = new CompoundSection("b", "B");
            ReportSection c = new CompoundSection("c", "C");
            report.getRootSection().add(a).add(b).add(c);

            BrowserReportViewer viewer = new BrowserReportViewer();
            viewer.createControl(shell);
            List<ReportSection> shown = new ArrayList<ReportSection>();
            viewer.addNavigationListener(shown::add);

            viewer.navigateTo(report, a);
            // After the first section there is nothing to go back to.
            assertFalse(viewer.isBackEnabled());
            viewer.navigateTo(report, b);
            viewer.goBack();
            assertEquals(a, shown.get(shown.size() - 1));
            assertTrue(viewer.isForwardEnabled());
            viewer.goForward();
            assertEquals(b, shown.get(shown.size() - 1));

            // Back to a, then showing c drops b from the forward history. So forward is off, and
            // going back from c returns to a, not b.
            viewer.goBack();
            viewer.navigateTo(report, c);
            assertFalse(viewer.isForwardEnabled());
            viewer.goBack();
            assertEquals(a, shown.get(shown.size() - 1));
        }
        finally
        {
            shell.dispose();
        }
    }
}
