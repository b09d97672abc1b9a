package com.dalvinia.plugin.wpicore.editors.loadtestresults;

/**
 * Hears the buttons of a {@link LoadtestResultsPanel}.
 */
public interface LoadtestResultsPanelListener
{
    /** The user asked for the report of the results. */
    void showReport();

    /** The user asked to edit the layout of the charts. */
    void editProperties();
}
