package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.trainer.model.LoadProfile;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestEditor;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.repository.Repository;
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
 * The Baseline Report Editor Implementation.
 */
public class BaselineReportEditor
	extends BaseLoadtestEditor
	implements BusyListener
{
	/**
	 * Identifies this editor in the selections it publishes; getSelection and loadtestAvailable
	 * both pass it to LoadProfileSelection.
	 */
	public  final static String		ID = "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor";
	private BaselineReportEditorPanel _editor;
    
	
	/*---------------------------------------------------------------*/
	/**
	 * Constructor.
	 */
	public BaselineReportEditor()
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
        // _editor stays null until this runs, and dispose, saveState and the busy callback all
        // dereference it without a check.
        _editor = new BaselineReportEditorPanel(user_panel);
        _editor.addBusyListener(this);
	}
	
	
	/*---------------------------------------------------------------*/
	@Override
	public String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.baseline_report";
	}
	
	
	/*---------------------------------------------------------------*/
	/**
	 * Called when the load test has become available.  We hand it to the
	 * report panel to generate the report and display it to the user.
	 */
	@Override
	public void loadtestAvailable(LoadProfile loadtest, Repository repository)
	{
	    // The load test is stored first so that getSelection, which returns null while it is
	    // unset, has it when setSelection runs below.
	    setLoadtest(loadtest);
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_LTREPORT);
        // The panel builds the report inside this call, so the content panel is shown only after
        // the report exists.
        _editor.setLoadProfile(loadtest, getInput().getProperties());
        showContentPanel();
        // The repository is looked up by the name held in the editor input, so the input must be a
        // BaselineReportEditorInput.
        setSelection(new LoadProfileSelection(loadtest, RepositoryManager.getInstance().getRepository(((BaselineReportEditorInput)getEditorInput()).getRepositoryName()), ID));
	}
	

	/*---------------------------------------------------------------*/
	@Override
	public void dispose()
	{
        // The listener is removed before the superclass tears the editor down.
        _editor.removeBusyListener(this);
        super.dispose();
	}
	
	
	/*---------------------------------------------------------------*/
	@Override
	public ISelection getSelection()
	{
		if (getLoadtest() == null)
			return null;
		else
			return new LoadProfileSelection(getLoadtest(), RepositoryManager.getInstance().getRepository(((BaselineReportEditorInput)getEditorInput()).getRepositoryName()), ID);
	}
	

	/*---------------------------------------------------------------*/
	@Override
	public void saveState()
	{
		_editor.saveState(getInput().getProperties());
	}
	
	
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
            // A new wait cursor is made each time the panel turns busy.
            _editor.setCursor(new Cursor(this.getSite().getShell().getDisplay(), SWT.CURSOR_WAIT));
        }
        else
        {
            // A null cursor puts the panel back on its default cursor.
            _editor.setCursor(null);
        }
    }
    
    
    @Override
    public void updateModifyItems()
    {
        if (_isModifiable)
        {
            // The title icon shows whether the test can be edited.
            setTitleImage(WPImageCache.getInstance().getImage("report.gif"));
        }
        else
        {
            setTitleImage(WPImageCache.getInstance().getImage("report-readonly.gif"));
        }
    }
}
