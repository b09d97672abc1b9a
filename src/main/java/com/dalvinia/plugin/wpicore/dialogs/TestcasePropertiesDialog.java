/*
 * Shows a tabbed properties dialog for one testcase and, on OK, writes each tab's edits back into
 * that testcase. createDialogAreaControl always builds the General and Performance Goals tabs. It
 * adds Restart Options, Replays, Think Time Profile, DynaTrace and User Identity only for an
 * HTTPTestCase, and casts any other testcase to BrowserTestcase. Each page reads the testcase when
 * it is built and holds its edits until okPressed applies them in a fixed order. The tab shown at
 * close is kept in a static field, so the next dialog opens on that tab unless setTargetPage picks
 * another.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.identity.IdentityEditor;
import com.dalvinia.plugin.wpicore.performance.TestcasePerformanceGoalsPage;
import com.dalvinia.plugin.wpicore.prefs.AdvancedNetworkingSettingsViewer;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ValidationListener;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Acts as the ValidationListener for the restart page, which enables or disables OK through
 * validationFailed and validationSucceeded.
 */
public class TestcasePropertiesDialog extends WpiTitleAreaDialog implements ValidationListener
{
	private TabFolder _tabFolder;
	private TestcasePerformanceGoalsPage _goals_page;
	/**
	 * Each page field stays null when its tab is not built, and okPressed relies on that to skip
	 * it.
	 */
	private TestcaseRestartPage _restart_page;
	private ThinkTimeProfilePage _think_time_profile_page;
	private DynatracePage _dynatrace_page;
	private ReplaysPage _replays_page;
	
	final ITestcase _testcase;
	final Repository _repository;
	
	public TestcasePropertiesDialog(Shell parentShell, Repository repository,
			ITestcase testcase)
	{
		super(parentShell);
		_testcase = testcase;
		_repository = repository;
	}

	@Override
	public boolean close()
	{
		// Recorded on every close, whether by OK or Cancel, so a later dialog can reopen on this
		// tab. It must run before super.close() disposes the widgets.
		_lastSelectedTab = _tabFolder.getSelectionIndex();
		return super.close();
	}
	
	
	public String getTitle()
	{
		return TextFactory.getText("Testcase_Properties");
	}	

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
	}

	private Composite createGeneralPage(Composite parent, HTTPTestCase testcase)
	{
		Composite body = new Composite(parent, SWT.NONE);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		body.setLayoutData(gd);
		
		body.setLayout(new GridLayout(1, false));	
		
		Group network_group = new Group(body, SWT.NONE);
		network_group.setLayout(new GridLayout(2, false));
		network_group.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false, 1, 1));		
		network_group.setText( TextFactory.getText("Network") );
		
		Label label = new Label(network_group, SWT.NONE);
		label.setText( TextFactory.getText("TestcasePropertiesDialog.num_connections") );
		label.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, false, false) );
		
		_connection_spinner = new Spinner(network_group, SWT.BORDER);
		// Shows the testcase's connections per host as a whole number from 1 to 100, stepping by 1
		// and by 2 on page keys. okPressed reads it back only for HTTP testcases.
		_connection_spinner.setValues(testcase.getNumberConnectionsPerHost(), 1, 100, 0, 1, 2);
		_connection_spinner.setLayoutData( new GridData(SWT.BEGINNING, SWT.CENTER, false, false) );
		
		// The advanced settings viewer sits in the same two-column group and spans both columns
		// below the connection row.
		_advanced_net_viewer = new AdvancedNetworkingSettingsViewer(network_group);
		_advanced_net_viewer.init(testcase);
		_advanced_net_viewer.getControl().setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		
		
		return body;
	}	
	
	private Composite createGeneralPage(Composite parent, BrowserTestcase testcase)
	{
		Composite body = new Composite(parent, SWT.NONE);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		body.setLayoutData(gd);
		
		body.setLayout(new GridLayout(1, false));	
		
		// This is the only control on the browser General tab; okPressed writes its state through
		// setUseNewBrowserForEachRepeat.
		_use_new_browser = new Button(body, SWT.CHECK);
		_use_new_browser.setText( TextFactory.getText("TestcasePropertiesDialog.new_browser") );
		_use_new_browser.setSelection(testcase.isUseNewBrowserForEachRepeat());
		
		return body;
	}
	
	private Composite createGoalsPage(Composite parent)
	{
		// The goals page is always built, so okPressed calls saveSettings on it without a null
		// check.
		_goals_page = new TestcasePerformanceGoalsPage(parent, _testcase);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		_goals_page.setLayoutData(gd);
		return _goals_page;
	}
	
    private Composite createRestartPage(Composite parent, HTTPTestCase testcase)
    {
        // Passing this dialog lets the restart page switch the OK button. The page object is
        // created first and then lays out its widgets into the composite made below.
        _restart_page = new TestcaseRestartPage(_repository, testcase, this);          
        
        Composite page = new Composite(parent, SWT.NONE);

        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        page.setLayoutData(gd);
        page.setLayout(new GridLayout());
        _restart_page.initialLayout(page);

        return page;
    }
    
    private Control createReplaysPage(Composite parent, HTTPTestCase testcase)
    {
    	// ReplaysPage is not itself the control, unlike the other page classes, so the tab is
    	// given getControl().
    	_replays_page = new ReplaysPage(parent, testcase);
    	return _replays_page.getControl();
    }
    
    private Composite createThinkTimeProfilePage(Composite parent, HTTPTestCase testcase)
    {
    	_think_time_profile_page = new ThinkTimeProfilePage(parent, testcase);
    	return _think_time_profile_page;
    }
    
    private Composite createDynatracePage(Composite parent, HTTPTestCase testcase)
    {
    	_dynatrace_page = new DynatracePage(parent, _repository, testcase);
    	return _dynatrace_page;
    }	
	
	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(1, false));		
		
		_tabFolder = new TabFolder(body, SWT.NONE);
		GridData gd = new GridData( GridData.FILL_BOTH);
		_tabFolder.setLayoutData(gd);
		
		
		// Any testcase that is not an HTTPTestCase is cast to BrowserTestcase, so only those two
		// kinds can be shown; another kind throws ClassCastException here.
		if(this._testcase instanceof HTTPTestCase)
		{
			TabItem general = new TabItem(_tabFolder, SWT.NONE);
			general.setText(TextFactory.getText("General"));
			general.setControl( createGeneralPage(_tabFolder, (HTTPTestCase)_testcase) );
		}
		else
		{
			TabItem general = new TabItem(_tabFolder, SWT.NONE);
			general.setText(TextFactory.getText("General"));
			general.setControl( createGeneralPage(_tabFolder, (BrowserTestcase)_testcase) );			
		}
		
		// Creation order fixes the tab indices: General 0 and Performance Goals 1. For HTTP
		// testcases they continue as Restart Options 2, Replays 3, Think Time Profile 4, DynaTrace
		// 5 and User Identity 6.
		TabItem goals = new TabItem(_tabFolder, SWT.NONE);
		goals.setText(TextFactory.getText("Performance_Goals"));
		goals.setControl( createGoalsPage(_tabFolder) );
		
		
		
		if(_testcase instanceof HTTPTestCase)
		{
            TabItem restart = new TabItem(_tabFolder, SWT.NONE);
            restart.setText( TextFactory.getText("Restart_Options") );
            restart.setControl( createRestartPage(_tabFolder, (HTTPTestCase)_testcase));
		}
		
        if(_testcase instanceof HTTPTestCase)
        {
	        TabItem replays = new TabItem(_tabFolder, SWT.NONE);
	        replays.setText( TextFactory.getText("Replays"));
	        replays.setControl( createReplaysPage(_tabFolder, (HTTPTestCase)_testcase) );
	        
	        TabItem think_time_profile_page = new TabItem(_tabFolder, SWT.NONE);
	        think_time_profile_page.setText( TextFactory.getText("Think_Time_Profile") );
	        think_time_profile_page.setControl(createThinkTimeProfilePage(_tabFolder, (HTTPTestCase)_testcase));
	        
	        TabItem dynatrace_page = new TabItem(_tabFolder, SWT.NONE );
	        dynatrace_page.setText( TextFactory.getText("DynaTrace") );
	        dynatrace_page.setControl(createDynatracePage(_tabFolder, (HTTPTestCase)_testcase));
        }

        if( _testcase instanceof HTTPTestCase)
        {
        	TabItem id_tab = new TabItem(_tabFolder, SWT.NONE);
        	id_tab.setText( TextFactory.getText("User_Identity") );
        	this._id_page = new IdentityPage(_tabFolder, (HTTPTestCase)_testcase);
        	id_tab.setControl(this._id_page.getControl() );
        }

		// Runs after all tabs exist, since the chosen index may point at any of them.
		setInitialSelections();
		return body;
	}
	

	@Override
	protected void okPressed()
	{
	       // Validation comes first, so a rejected think-time profile returns before any page
	       // writes into the testcase. The dialog stays open with the error shown.
	       if(_think_time_profile_page != null)
	        {
	            String msg =_think_time_profile_page.validate();
	            if( msg != null )
	            {
	                 ErrorDialog.openError(this.getShell(), null, null,
	                               new Status(IStatus.ERROR, "com.dalvinia.wpicore", msg, null) );
	                 return;
	            }
	        }
	    
		_goals_page.saveSettings();
		
	    if( _restart_page != null )
	        _restart_page.okPressed();    
	    
		// Uses the same two-way split as the General tab builders: the spinner exists only for
		// HTTP testcases and the checkbox only for browser testcases.
		if(_testcase instanceof HTTPTestCase)
		{
			((HTTPTestCase)_testcase).setNumberConnectionsPerHost( _connection_spinner.getSelection());
		}		
		else
		{
			((BrowserTestcase)this._testcase).setUseNewBrowserForEachRepeat( _use_new_browser.getSelection() );
		}
    
        if( _dynatrace_page != null )
        {
            this._dynatrace_page.okPressed();
        }		
        
        if( _advanced_net_viewer != null && _testcase instanceof HTTPTestCase)
        {
        	_advanced_net_viewer.apply((HTTPTestCase)_testcase);
        }
        
        if(this._think_time_profile_page != null)
        {
            this._think_time_profile_page.okPressed();
        }
        
        if(this._replays_page != null)
        {
        	this._replays_page.applySelections();
        }
        
        if( this._id_page != null)
        {
        	this._id_page.applySettings();
        }
        
		// super.okPressed closes the dialog, which also records the current tab through close().
		// The refresh is requested after every page has applied its values.
		super.okPressed();
		
		RefreshManager.getInstance().refreshSoon();
	}
	
	// Opens the preferred tab, falling back to the goals tab when none (or the first) is set
	private void setInitialSelections()
	{
		// The first dialog of a session sees -1, and 0 is treated the same way, so both open on
		// Performance Goals (1). For a browser testcase, which has only two tabs, a remembered
		// index such as 4 is out of range and is ignored by SWT's TabFolder.
		int target = this._preferred_page;
		if( target <= 0)
			target = 1;
		this._tabFolder.setSelection(target);
	}
	
	/**
	 * Takes effect only if called before the dialog area is created, because setInitialSelections
	 * reads the value once while the tabs are built.
	 */
	public void setTargetPage(int page)
	{
		this._preferred_page = page;
	}

    @Override
    public void validationFailed(Object source, String message)
    {
        this.getButton(OK).setEnabled(false);
    }

    @Override
    public void validationSucceeded()
    {
        this.getButton(OK).setEnabled(true);
    }	
    
    /**
     * Shared by all instances and written only in close(). Each new dialog copies it into
     * _preferred_page when its fields initialize.
     */
    private static int _lastSelectedTab = -1;
	private int _preferred_page = _lastSelectedTab; 
	private Spinner _connection_spinner;
	private AdvancedNetworkingSettingsViewer _advanced_net_viewer;
	private IdentityPage _id_page;
	private Button _use_new_browser;
    
	/**
	 * Declared as a non-static inner class so it can hand the enclosing dialog's repository to the
	 * identity editor.
	 */
	private class IdentityPage
	{
		private final HTTPTestCase _testcase;
		private final Composite _control;
		private final IdentityEditor _id_editor;
		private final Button _speculative_auth;
		private final Button _proxy_auth;
		
		
		IdentityPage(Composite parent, HTTPTestCase testcase)
		{
			this._testcase = testcase;
			this._control = new Composite(parent, SWT.NONE);
			this._control.setLayout( new GridLayout(1, true) );
			this._id_editor = new IdentityEditor(this._control, TestcasePropertiesDialog.this._repository, testcase);
			// The identity is read here and written in applySettings with the same null argument.
			this._id_editor.setIdentity( testcase.getIdentity(null) );
			this._id_editor.getControl().setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, false));
			
			// The check boxes start from the testcase's current flags and are read back only in
			// applySettings.
			this._speculative_auth = this.createButton("Use_speculative_auth", testcase.useSpeculativeAuthentication());			
			this._proxy_auth = this.createButton("Use_identity_for_proxy", testcase.useIdentitiesForProxies());
		}
		
		private Button createButton(final String text, final boolean selection)
		{
			Button btn = new Button(this._control, SWT.CHECK);
			btn.setText( TextFactory.getText(text) );
			btn.setSelection(selection);
			btn.setLayoutData( new GridData(SWT.FILL, SWT.FILL, false, false));
			return btn;
		}
		
		public Control getControl()
		{
			return this._control;
		}
		
		public void applySettings()
		{
			this._testcase.setIdentity(null, this._id_editor.getIdentity() );
			this._testcase.setSpeculativeAuthentication(_speculative_auth.getSelection());
			this._testcase.setUseIdentitiesForProxy(_proxy_auth.getSelection());

            
            // Called after the three setters, so it runs once the testcase holds the new identity
            // and flags.
            ApplicationMode.getInstance().notifyNewMode();
		}
	}

	
	/**
	 * Matches the Replays tab's index for HTTP testcases; browser testcases have no tab at this
	 * index.
	 */
	public static final int TAB_INDEX_REPLAYS = 3;
	
}
