package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultEditor;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.BusyListener;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The Load Test Report Editor Implementation.
 */
public class LoadTestReportEditor
	extends BaseTestResultEditor
	implements BusyListener
{
	/**
	 * Identifies this editor in the ResultsSelection it publishes.
	 */
	public  final static String			ID = "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor";
	private LoadtestReportEditorPanel	_editor;
    

	/*---------------------------------------------------------------*/
	/**
	 * Constructor.
	 */
	public LoadTestReportEditor()
	{
		super();
	}

	
/*---------------------------------------------------------------*/
	/**
	 * Create all of the graphical controls for the Report Editor.
	 */
	@Override
	protected void fillUserPanel(Composite user_panel)
	{
	    user_panel.setLayout(new FillLayout());
        _editor = new LoadtestReportEditorPanel(user_panel);
        _editor.addBusyListener(this);
	}
	
	
	/*---------------------------------------------------------------*/
	@Override
	public String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.loadtest_report";
	}
	
	
	/*---------------------------------------------------------------*/
	/**
	 * Called when the test results have become available.  We hand them to
	 * the report panel to generate the report and display it to the user.
	 */
	@Override
	public void testresultsAvailable(LoadtestResult result)
	{
		// Both checks return before _test_result is set, so getSelection keeps returning null and
		// no report is built.
		if (result.getMetricSetMap() == null)
		{
			// Post the error message asynchronously rather than from within this call.
			AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
			{
				@Override
				public void execute()
				{
					// Runs later on the UI update queue instead of inside this callback.
					showErrorMessage(TextFactory.getText("LoadtestResultEditors.map_missing")); 
				}
			});
			return;
		}
		else if (result.getNumberSamples() == 0)
		{
			AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
			{
				@Override
				public void execute()
				{
					// A result whose sample count is zero has nothing to report, so an error
					// message is shown in its place.
					showErrorMessage(TextFactory.getText("LoadtestReportEditor.no_results")); 
				}
			});
			return;
		}
		
		// Must be assigned before setSelection below, because getSelection builds the selection
		// from this field.
		_test_result = result;		
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_LTREPORT);
        _editor.setTestResults(result, getInput().getProperties());
        showContentPanel();
        // The help bubble is queued so that it appears after the content panel has been shown.
        AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
        {
            @Override
            public void execute()
            {
                _editor.showSectionChooserHelpBubble();
            }
        });
        setSelection(getSelection());
	}
	

	/*---------------------------------------------------------------*/
	@Override
	public void dispose()
	{
        // The busy listener is removed first, so the panel cannot call back into this editor while
        // it is disposed. The panel itself is disposed last.
        _editor.removeBusyListener(this);
        super.dispose();
        _editor.dispose();
	}
	
	
	/*---------------------------------------------------------------*/
	@Override
	public ISelection getSelection()
	{
		if (_test_result == null)
			return null;
		else
			return new ResultsSelection(_test_result, RepositoryManager.getInstance().getRepository(((LoadTestReportEditorInput)getEditorInput()).getRepositoryName()), ID);
	}
	

	/*---------------------------------------------------------------*/
	/**
	 * Invoked when the editor's busy status changes.  We use this as a way
	 * of putting up a wait cursor on the frame while longer operations are
	 * taking place.
	 * 
	 * @param source The object whose busy status is changing.
	 * @param status True if the object is busy and the cursor should be a wait
	 * 			cursor.  False to go back to the default cursor.
	 */
	@Override
	public void busyStatusChanged(Object source, boolean status)
	{
		if (status)
		{
			// A new wait cursor is made each time the panel turns busy. The null cursor below
			// restores the default.
			_editor.setCursor(new Cursor(this.getSite().getShell().getDisplay(), SWT.CURSOR_WAIT));
		}
		else
		{
			_editor.setCursor(null);
		}
	}
	
	
	/*---------------------------------------------------------------*/
	@Override
	public void saveState()
	{
		// The report state is written into the input's property map.
		_editor.saveState(getInput().getProperties());
	}

	
	@Override
	public void updateModifyItems()
    {
        if (_isModifiable)
        {
            setTitleImage(WPImageCache.getInstance().getImage("report.gif"));
        }
        else
        {
            setTitleImage(WPImageCache.getInstance().getImage("report-readonly.gif"));
        }
    }
}
