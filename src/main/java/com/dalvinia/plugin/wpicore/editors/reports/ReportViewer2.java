/*
 * Adds printing and saving of the shown report to the viewer contract.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

/**
 * A report viewer that can also print and save what it shows.
 */
public interface ReportViewer2 extends ReportViewer
{
    void printReport();

    void saveReport();
}
