/*
 * Shows one report that covers several Test Case Replays from a repository. fillUserPanel creates
 * the report panel and registers this editor as its busy listener. Once the repository is
 * available, repositoryAvailable resolves each named replay and hands the array and the input's
 * property map to the panel. saveState writes the panel's state into that same map, so report
 * state lives with the editor input. Busy notifications from the panel switch a wait cursor on and
 * off, and dispose unregisters the listener before the base class tears down.
 */
package com.dalvinia.plugin.wpicore.editors.reports.replays;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.BusyListener;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor for viewing reports for multiple Replays.
 */
public class ReplaysReportEditor extends BaseRepositoryEditor implements BusyListener
{
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditor";

    private HTTPTestCaseReplay[] _replays;
    private ReplaysReportEditorPanel _editor;

    @Override
    protected void fillUserPanel(Composite user_panel)
    {
        user_panel.setLayout(new FillLayout());
        _editor = new ReplaysReportEditorPanel(user_panel);
        _editor.addBusyListener(this);
    }

    @Override
    public void repositoryAvailable(Repository repository)
    {
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_LTREPORT);
        ReplaysReportEditorInput input = (ReplaysReportEditorInput) getInput();
        String[] testcase_names = input.getTestcaseNames();
        String[] replay_names = input.getReplayNames();

        // Test case names and replay names are parallel arrays, and entry i of each names one
        // replay. With testcase_names {"A","B"} and replay_names {"r1","r2"}, the array becomes
        // A's r1 then B's r2. The length comes from the test case names, so the replay names must
        // be at least as long.
        _replays = new HTTPTestCaseReplay[testcase_names.length];
        for (int i=0;i<_replays.length;i++)
        {
            HTTPTestCase testcase = repository.getTestCase(testcase_names[i]);
            _replays[i] = testcase.getReplay(replay_names[i]);
        }
        
        // The input's property map is the panel's state storage, so state saved earlier by
        // saveState is restored when the report is built.
        _editor.setReplays(_replays, getInput().getProperties());
        showContentPanel();
        setSelection(getSelection());
    }
    
    public void dispose()
    {
        _editor.removeBusyListener(this);
        super.dispose();
    }

    public void saveState() {
        _editor.saveState(getInput().getProperties());        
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
