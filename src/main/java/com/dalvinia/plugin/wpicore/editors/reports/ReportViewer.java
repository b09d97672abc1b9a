/*
 * Contract for report viewers: createControl builds the widget first, then navigateTo adds
 * sections to a history that goBack and goForward walk, guarded by the two enabled tests.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;

/**
 * Shows the sections of a report in a report editor, with a history to go back and forward.
 * Implementations are contributed at the extension point com.dalvinia.wpicore.reportViewer.
 */
public interface ReportViewer
{
    Control createControl(Composite parent);

    void addNavigationListener(ReportNavigationListener listener);

    /**
     * In BrowserReportViewer, a report other than the last one restarts the history.
     */
    void navigateTo(CompoundReport report, ReportSection section);

    /** Stops a section that is still loading. */
    void stopNavigation();

    void goBack();

    void goForward();

    boolean isBackEnabled();

    boolean isForwardEnabled();
}
