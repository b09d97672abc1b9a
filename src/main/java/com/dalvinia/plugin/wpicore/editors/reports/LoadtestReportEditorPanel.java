/*
 * Shows a load test report for one LoadtestResult and keeps its view state in a PropertyMap.
 * setTestResults must come first, because generateReport, editSettings and
 * getStartingReportSection all read the fields it sets. editSettings swaps in new analysis
 * settings from a dialog, and saveState writes the report state and the current section id back
 * out.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

public class LoadtestReportEditorPanel extends ReportEditorPanel
{
    private LoadtestResult _test_results;
    private PropertyMap    _state_storage;

    public LoadtestReportEditorPanel(Composite parent)
    {
        super(parent);
    }
    
    /**
     * Both fields are stored before updateReport, so any report built during that call sees the
     * new values.
     */
    public void setTestResults( LoadtestResult test_results, PropertyMap state_storage ) {
        _test_results    = test_results;
        _state_storage   = state_storage;
        updateReport();
    }
    
    @Override
    public void dispose() {
        super.dispose();
        _test_results  = null;
        _report        = null;
        _current_section = null;
    }
    
    public void saveState( PropertyMap state_storage ) {
        // With no report built yet there is nothing to save, and the map is left untouched.
        if( _report == null ) {
            return;
        }
        _report.saveState(state_storage);
        // The key is the report key plus .#.selected_section; getStartingReportSection reads the
        // same pattern under loadtest2.
        state_storage.setString( _report.getReportKey()+".#.selected_section", getCurrentSection().getId() );
    }

    @Override
    protected CompoundReport generateReport() {
        LoadtestReport2 report = new LoadtestReport2(_test_results);
        report.restoreState(_state_storage);
        return report;
    }
    
    @Override
    protected boolean editSettings() {
        LoadtestReportSettingsDialog dialog = new LoadtestReportSettingsDialog(getShell(),_test_results);
        dialog.open();
        // True only when the dialog reports a change, and only after the new settings are stored
        // on the result.
        if (dialog.isChanged()) {
            _test_results.setAnalysisSettings(dialog.getSettings());
            return true;
        }
        return false;
    }

    @Override
    protected String getStartingReportSection() {
        return _state_storage.getString("loadtest2.#.selected_section");
    }
}
