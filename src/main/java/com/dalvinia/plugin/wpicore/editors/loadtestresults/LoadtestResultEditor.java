/*
 * Shows a stored or live load test result. When the result arrives, a live test that the
 * controller does not yet report as ready shows a waiting message and registers the editor as a
 * process listener. Otherwise, or once the controller reports completion, the results panel is
 * rebuilt on the UI thread. The editor registers itself as that panel's listener and publishes a
 * ResultsSelection for the result and its repository.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultEditor;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInput;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;

public class LoadtestResultEditor
	extends BaseTestResultEditor
	implements LoadtestResultsPanelListener, iProcessListener
{

	public static final String ID = "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor"; //$NON-NLS-1$
	
    private LoadtestResult _result;
    private Composite _body;
	private LoadtestResultsPanel _results_panel;
	private boolean _live_test;
    
	public static final String SETTINGS = "editor.loadtestresult"; //$NON-NLS-1$

	@Override
	protected void fillUserPanel(Composite user_panel)
	{
        // The container is only stored and laid out here; its content is created later by buildGUI
        // once a result is available.
        _body = user_panel;
        _body.setLayout(new FillLayout());
    }

	@Override
	public String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.loadtest_editor"; //$NON-NLS-1$
	}
    
    /**
     * Status 0 is never ready, status 2 is ready once any percentage is done, and every other
     * status counts as ready.
     */
    private static boolean isReady(LoadtestController controller)
    {
    	if (controller.getStatus() == 0) return false;
    	if (controller.getStatus() == 2) return controller.getPercentageDone() > 0;
    	return true;
    }
    
	/**
	 * Shows the given result once it is ready. For a live test that is not
	 * ready yet, a waiting message is shown until the loadtest process reports progress.
	 */
	public void testresultsAvailable(LoadtestResult result)
	{
    	// Without a metric set map nothing can be displayed. Only an error message is scheduled,
    	// and neither the result nor the selection is updated.
    	if (result.getMetricSetMap() == null)
    	{
            AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
            {
				@Override
				public void execute()
				{
		    		showErrorMessage(TextFactory.getText("LoadtestResultEditors.map_missing")); //$NON-NLS-1$
				}
            });
    		return;
    	}
    	
    	_result = result;
    	// Only inputs created with the new-test flag take the live path; all other inputs build
    	// the panel straight away.
    	_live_test = ((LoadtestResultEditorInput)getEditorInput()).isNewTest();
    	
    	_result.getMetricSetMap();
    	LoadtestController controller = LoadtestController.getInstance();
    	    	
    	// A live test that isn't ready yet: wait for the loadtest process
    	if (_live_test && !isReady(controller))
    	{
    		// Registered so that update() can build the panel when the process reports completion;
    		// update then unregisters the editor.
    		controller.addListener(this);

    		AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
            {
				@Override
				public void execute()
				{
		    		showErrorMessage(TextFactory.getText("LoadtestResultEditor.waiting")); //$NON-NLS-1$
				}
            });
        }
    	
    	// Otherwise the results can be shown now
    	else
    	{
    		buildGUI();
    	}
    	
    	setSelection(new ResultsSelection(_result, RepositoryManager.getInstance().getRepository(((LoadtestResultEditorInput)getEditorInput()).getRepositoryName()), ID));
	}

    /**
     * Replaces the results panel with one for the current result
     */
    private void buildGUI()
    {	
    	// This runs through asyncExec because it is called both from result delivery and from
    	// process events, which may arrive off the UI thread.
    	getSite().getShell().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				if (_results_panel != null)
				{
					// The old panel is detached before disposal so it cannot call back into this
					// editor. The body is laid out again before the replacement is added.
					_results_panel.removeLoadtestResultsPanelListener(LoadtestResultEditor.this);
					_results_panel.setVisible(false);
					_results_panel.dispose();
					_body.layout(true);
				}
				
				_results_panel = new LoadtestResultsPanel(_body, _result, _live_test);
				_results_panel.addLoadtestResultsPanelListener(LoadtestResultEditor.this);
				_body.layout(true);
				LoadtestResultEditor.this.showContentPanel();		
			}
    	});
    }
    
	public void setTestResultName(String name)
	{
		((LoadtestResultEditorInput)getEditorInput()).setTestResultName(name);
		// Both the input's stored name and the editor's tab title are updated.
		setPartName(name);
	}
    
	public void showReport()
	{
		try
		{
			getEditorSite().getPage().openEditor(
				new LoadTestReportEditorInput(getRepository().getFilePath(), getTestResult().getName(), getTestResult().getMetadata()),
				"com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor"); //$NON-NLS-1$
		} 
		catch (PartInitException e)
		{
			Debug.log.out("LoadtestResultEditor.showReport()", e); //$NON-NLS-1$
		}
	}

	public void editProperties()
	{
		// The panel reports whether the properties changed, and a fresh panel is built only in
		// that case.
		boolean changed = _results_panel.editProperties(getInput().getProperties());
		if (changed) buildGUI();
	}

	public void saveState()
	{
		// Nothing is saved before the first panel exists.
		if (_results_panel != null) _results_panel.saveSettings();
	}
	
    public ISelection getSelection()
    {
    	// No selection is offered until a result with a metric set map has been accepted.
    	if (_result == null) return null;
    	return new ResultsSelection(_result, RepositoryManager.getInstance().getRepository(((LoadtestResultEditorInput)getEditorInput()).getRepositoryName()), ID);
    }

	public void updateModifyItems()
	{
		if (_isModifiable)
		{
			setTitleImage(WPImageCache.getInstance().getImage("loadtest.gif")); //$NON-NLS-1$
		}
		else
		{
			setTitleImage(WPImageCache.getInstance().getImage("loadtest-readonly.gif")); //$NON-NLS-1$
		}
	}
	
	@Override
	public void dispose()
	{
		// Removes the editor as a process listener in case it closes while still waiting for a
		// live test.
		LoadtestController.getInstance().removeListener(this);
		super.dispose();
		_result = null;
	}

	public void update(ProcessEvent e)
	{
		// Type 0 returns until 100 percent is reached and then falls through into type 1. Both
		// paths build the panel and unregister the editor, so later events do nothing. Other types
		// are ignored.
		switch ( e.getType() )
		{
			case 0:
				if (e.getPercentFinished() < 100) return;
			case 1:
				buildGUI();
				LoadtestController.getInstance().removeListener(this);
				break;
		}
	}
}
