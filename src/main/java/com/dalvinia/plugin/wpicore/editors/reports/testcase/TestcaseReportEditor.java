/*
 * Shows the report for a single test case, or for one of its replays when the editor input names a
 * replay. fillUserPanel creates the report panel and registers this editor as its busy listener.
 * When the test case becomes available, testcaseAvailable chooses the replay report or the test
 * case report and passes the input's property map as state storage; saveState later writes back
 * into that map. The editor's selection wraps the test case with its repository and this editor's
 * ID, and stays null until the test case arrives.
 */
package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.editors.BaseTestcaseEditor;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.BusyListener;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor for viewing reports for a Test Case or Test Case Replay.
 */
public class TestcaseReportEditor extends BaseTestcaseEditor implements BusyListener
{
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor";

    private TestcaseReportEditorPanel _editor;
    private HTTPTestCase _testcase;
    
    protected void fillUserPanel(Composite user_panel)
    {
        user_panel.setLayout(new FillLayout());
        _editor = new TestcaseReportEditorPanel(user_panel);
        _editor.addBusyListener(this);
    }

    public String getHelpContextId() { return "com.dalvinia.analyzer.help.testcase_report"; }
    
    public void testcaseAvailable(HTTPTestCase testcase)
    {
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_LTREPORT);
        TestcaseReportEditorInput input = (TestcaseReportEditorInput) getInput();
        String replay_name = input.getReplayName();
        _testcase = testcase;
        
        // A replay name in the input selects that replay's report, and with none the test case
        // report is shown. _testcase holds the test case in both branches, so the selection always
        // refers to the test case and not to the replay.
        if (replay_name != null)
        {
            _editor.setReplay(testcase.getReplay(replay_name), getInput().getProperties());
        }
        else
        {
            _editor.setTestcase(_testcase, getInput().getProperties());
        }
        
        showContentPanel();
        setSelection(getSelection());
    }
    
    public void dispose()
    {
        _editor.removeBusyListener(this);
        super.dispose();
    }

    public ISelection getSelection()
    {
        // Null until testcaseAvailable has stored the test case.
        if (_testcase == null)
        {
            return null;
        }
        else
        {
            return new TestcaseSelection(_testcase, RepositoryManager.getInstance().getRepository(((TestcaseReportEditorInput)this.getEditorInput()).getRepositoryName()), TestcaseReportEditor.ID);
        }
    }

    public void busyStatusChanged(Object target, boolean busy)
    {
        if ( busy )
        {
            _editor.setCursor( new Cursor( getSite().getShell().getDisplay(), SWT.CURSOR_WAIT ) );            
        }
        else
        {
            _editor.setCursor(null);
        }

    }

    public void saveState() {
        _editor.saveState(getInput().getProperties());        
    }
    
    public void updateModifyItems()
    {
        if ( _isModifiable )
        {
            setTitleImage(WPImageCache.getInstance().getImage("report.gif"));
        }
        else
        {
            setTitleImage(WPImageCache.getInstance().getImage("report-readonly.gif"));
        }
    }
}
