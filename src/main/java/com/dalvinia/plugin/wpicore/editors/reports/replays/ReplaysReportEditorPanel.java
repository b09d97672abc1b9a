/*
 * Report panel that builds a ReplaysReport2 over the replays given to setReplays and restores the
 * report's state from the map supplied with them. saveState writes the report's own state and the
 * id of the section now shown back into a property map.
 */
package com.dalvinia.plugin.wpicore.editors.reports.replays;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.replays2.ReplaysReport2;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

/**
 * Content panel for multiple Replays report editors
 */
public class ReplaysReportEditorPanel extends ReportEditorPanel
{
	private HTTPTestCaseReplay[] _replays;
    protected ReplaysReport2 _report;
    private PropertyMap _state_storage;

    public ReplaysReportEditorPanel(Composite parent)
    {
        super(parent);
    }

    public void setReplays(HTTPTestCaseReplay[] replays, PropertyMap state_storage)
    {
        _replays = replays;
        _state_storage = state_storage;
        updateReport();
    }
    
    public void saveState(PropertyMap state_storage) {
        // Nothing is saved before a report has been generated.
        if ( _report == null ) return;
        _report.saveState(state_storage);
        state_storage.setString(_report.getReportKey() + ".#.selected_section", getCurrentSection().getId());
        
    }

    protected CompoundReport generateReport()
    {
    	// A new report is built on each call, so _report follows the latest replays and state map.
    	// setReplays must run first to supply both.
    	_report = new ReplaysReport2(_replays);
        _report.restoreState(_state_storage);
        return _report;
    }

    protected String getStartingReportSection()
    {
        return _state_storage.getString("replays2.#.selected_section");
    }

    protected boolean hasSettings()
    {
        return false;
    }

    protected boolean editSettings()
    {
        return false;
    }
}
