/*
 * Static holder of the dialog-title text keys for the three kinds of report shortcut, indexed 0 to
 * 2.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

/**
 * The navigator's report shortcut nodes: testcase (0), baseline (1) and load test (2) reports.
 */
public class ReportElement
{
    /**
     * Text keys of the titles of the dialog each report node opens, indexed by report type.
     */
    public static final String[] DIALOG_TITLES = { "Open_Testcase_Report", "Open_Baseline_Report", "Open_Load_Test_Report" };

    /**
     * Private, so the class is never instantiated.
     */
    private ReportElement()
    {
    }
}
