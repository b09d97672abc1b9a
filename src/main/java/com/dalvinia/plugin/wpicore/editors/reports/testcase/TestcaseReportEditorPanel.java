/*
 * Report panel that builds a TestcaseReport2 either for a whole test case or for one replay,
 * depending on which setter was called last. Each setter records its target and the state map,
 * then regenerates the report. saveState writes the report state and the current section id back
 * into a property map.
 */
package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.testcase2.TestcaseReport2;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

/**
 * Content panel for Testcase report editors
 */
public class TestcaseReportEditorPanel extends ReportEditorPanel
{
    private HTTPTestCase _testcase;
    private HTTPTestCaseReplay _replay;
    protected TestcaseReport2 _report;
    private PropertyMap _state_storage;

    public TestcaseReportEditorPanel(Composite parent)
    {
        super(parent);
    }

    public void setTestcase(HTTPTestCase testcase, PropertyMap state_storage)
    {
        _testcase = testcase;
        // Clearing the replay makes generateReport build the test case report, even if a replay
        // was set before.
        _replay = null;
        _state_storage = state_storage;
        updateReport();
    }

    public void setReplay(HTTPTestCaseReplay replay, PropertyMap state_storage)
    {
        // The test case is taken from the replay, so both fields refer to the same test case.
        _testcase = replay.getTestcase();
        _replay = replay;
        _state_storage = state_storage;
        updateReport();
    }
    
    public void saveState(PropertyMap state_storage) {
        if ( _report == null ) return;
        _report.saveState(state_storage);
        state_storage.setString(_report.getReportKey() + ".#.selected_section", getCurrentSection().getId());
    }

    protected CompoundReport generateReport()
    {

        // _replay decides which report constructor is used, and the state map is restored after
        // either one.
        if (_replay == null)
        {
            _report = new TestcaseReport2(_testcase);
        }
        else
        {
            _report = new TestcaseReport2(_replay);
        }
        
        _report.restoreState(_state_storage);
        return _report;
    }

    protected String getStartingReportSection()
    {
        return _state_storage.getString("testcase.#.selected_section");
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
