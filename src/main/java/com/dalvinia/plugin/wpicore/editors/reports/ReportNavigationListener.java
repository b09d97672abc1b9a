/*
 * Single-method callback that a report viewer calls after each section it shows.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.report.builder.ReportSection;

/**
 * Hears when a report viewer has shown another section (by navigation, back or forward).
 */
public interface ReportNavigationListener
{
    /**
     * BrowserReportViewer calls this even when writing the section failed.
     */
    void navigationChanged(ReportSection section);
}
