/*
 * Builds a preference page that lists cloud account configurations, with add, remove, edit and
 * duplicate buttons, a startup auto-connect checkbox and an idle engine termination duration.
 * createContents builds the widgets, reads the stored configurations into _account_list and fills
 * the listbox from it. widgetSelected then changes that in-memory list and _deleted_account_list,
 * and populateAccountList redraws the listbox after each change. Nothing is written until
 * performOk, which pushes the two settings to SystemProperties and then saves the kept accounts
 * and deletes the removed ones. Listbox index i maps to _account_list element i, since the listbox
 * is rebuilt from that list in order.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * This page allows the user to define connection settings for cloud providers
 */
public class CloudAccountPage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage, SelectionListener
{
	/** Identifier of this preference page */
	public static final String ID = "com.dalvinia.plugin.wpicore.prefs.cloudaccount";

	
	/**
	 * Default Constructor
	 */
    public CloudAccountPage()
    {
        super();
        // Shares the plug-in's preference store, although in this class the values are read and
        // written through SystemProperties and CloudAccountConfiguration rather than through the
        // store.
        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
        noDefaultAndApplyButton(); // removes the Defaults and Apply button.
    }

    /**
     * This method is similar to a constructor.
     * We should do nothing here since we do not have anything to create
     * until the composite is drawn.
     */
    public void init(IWorkbench workbench)
    {
    }
    
    
    /**
     * This method is called after a user finishes interacting with this Page.
     * This method saves the startup settings and the account configurations.
     */
    @Override
    public boolean performOk()
    {
    	// Reads the widgets directly, so this relies on createContents having already run.
    	SystemProperties props = SystemProperties.getInstance();
    	props.setAutoConnectToCloudEnginesOnStartup(_restore_on_startup.getSelection());
    	props.setIdleEngineTerminationDuration(_idle_period.getSelection());
    	try
		{
			// Saving comes before deleting and both share one try block, so if saving throws, the
			// removed accounts are not deleted either.
			CloudAccountConfiguration.saveConfigurations(_account_list);
			CloudAccountConfiguration.deleteConfigurations(_deleted_account_list);
		}
    	catch(IOException e)
		{ // This is not the place to be handling connection errors; foward the user feedback:
			Debug.log.out("LoadEnginePage.performOk() - ");
			// Builds the user-facing error only from text keys; the caught exception itself is not
			// passed into the dialog.
			DetailedError err = new DetailedError(
				"",
				TextFactory.getText("Error"),
				TextFactory.getText("CloudAccountPage.save_error.short_desc"),
				TextFactory.getText("CloudAccountPage.save_error.long_desc"),
				new String[] {
					TextFactory.getText("CloudAccountPage.save_error.solution1"),
					TextFactory.getText("CloudAccountPage.save_error.solution2")
				});
			DetailedErrorDialog dlg = new DetailedErrorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), err);
			dlg.open();
		}
        // Returns true even after a failed save, so the preference dialog still closes.
        return true;
    }

    /**
     * This method is called when initializing/creating the composite.  It
     * should create the different controls on the page.
     */
    protected Control createContents(Composite parent)
    {
        Composite body = new Composite(parent, SWT.NONE);
        body.setLayout(new GridLayout(2, false));
        
        // Center Section, Title and Account List:
        ContextHelpContainer label_help = new ContextHelpContainer(
        	body,
        	"com.dalvinia.analyzer.help.cloud_account_ec2",
        	false);
        label_help.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        Label label = new Label(label_help, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccountPage.title.short_desc"));
        
        // SWT.SINGLE allows at most one selected account, which the edit, duplicate and remove
        // handlers rely on when they read getSelectionIndex.
        _account_listbox = new List(body, SWT.BORDER | SWT.SINGLE);
        // Spans four rows so that the four buttons stack in the second column beside the list.
        _account_listbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4));
        _account_listbox.addSelectionListener(this);
                
        // "Add" Button:
        _add_button = new Button(body, SWT.PUSH);
        _add_button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1));
        _add_button.setText(TextFactory.getText("Add..."));
        _add_button.addSelectionListener(this);

        // "Remove" Button:
        _remove_button = new Button(body, SWT.PUSH);
        _remove_button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1));
        _remove_button.setText(TextFactory.getText("Remove"));
        // Remove, edit and duplicate start disabled because nothing is selected yet;
        // widgetSelected enables them once the listbox has a selection.
        _remove_button.setEnabled(false);
        _remove_button.addSelectionListener(this);
        
        // "Edit" Button:
        _edit_button = new Button(body, SWT.PUSH);
        _edit_button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1));
        _edit_button.setText(TextFactory.getText("Edit..."));
        _edit_button.setEnabled(false);
        _edit_button.addSelectionListener(this);
        
        // "Duplicate" Button:
        _duplicate_button = new Button(body, SWT.PUSH);
        _duplicate_button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1));
        _duplicate_button.setText(TextFactory.getText("Duplicate..."));
        _duplicate_button.setEnabled(false);
        _duplicate_button.addSelectionListener(this);
           
        // Lower Section, startup checkbox: 
        SystemProperties sysprops = SystemProperties.getInstance();
        _restore_on_startup = new Button(body, SWT.CHECK);
        _restore_on_startup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
        _restore_on_startup.setText(TextFactory.getText("CloudAccounts.restore_on_startup"));
        _restore_on_startup.setSelection(sysprops.willAutoConnectToCloudEnginesOnStartup());
        
        // Lower Section, idle engine termination:         
        createShutdownSettings(body);
        
        // Load the settings from the file:
        _account_list = CloudAccountConfiguration.readConfigurations();
        // Must run after the buttons are created, because populateAccountList also disables three
        // of them.
        populateAccountList();
        
        return body;
    }    
    
    /**
     * Adds a zero-margin, two-column row spanning both body columns, holding a label and a
     * DurationWidget limited to minutes and hours. The widget starts from the stored idle
     * termination duration, and performOk reads _idle_period back.
     */
    public void createShutdownSettings(Composite body)
    {
        Composite shutdown_settings = new Composite(body, SWT.NONE);
        shutdown_settings.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
        GridLayout layout =  new GridLayout(2, false);
        layout.horizontalSpacing = 0; layout.verticalSpacing = 0;
        layout.marginBottom = 0; layout.marginTop = 0; layout.marginLeft = 0; layout.marginRight = 0;
        layout.marginHeight = 0; layout.marginWidth = 0;
        shutdown_settings.setLayout(layout);
        Label terminate_label = new Label(shutdown_settings, SWT.NONE);
        terminate_label.setText(TextFactory.getText("CloudAccounts.terminate_label"));
        terminate_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
        _idle_period = new DurationWidget(shutdown_settings, SWT.NONE, EnumSet.of(Duration.Unit.MINUTES, Duration.Unit.HOURS));
        _idle_period.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false));
		_idle_period.setSelection(SystemProperties.getInstance().getIdleEngineTerminationDuration());
    }
    

    // ================================================================ Method(s) ================================================================
        
    /**
     * Repopulate the listbox with the latest list items
     */
    private void populateAccountList()
    {
    	// Rebuilding the listbox clears its selection, so the three selection-dependent buttons
    	// are disabled to match; callers that want a selection, such as duplicate, must set it
    	// again afterwards.
    	_account_listbox.removeAll();
    	for( CloudAccountConfiguration config : _account_list )
    	{
    		_account_listbox.add(config.getDisplayName());
    	}
    	_edit_button.setEnabled(false);
    	_remove_button.setEnabled(false);
    	_duplicate_button.setEnabled(false);
    }
    
    
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	/**
	 * Selection listener for all Button and List presses
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// A listbox selection only toggles the three buttons; each button branch below works on
		// _account_list and ends by repopulating the listbox.
		if( e.getSource() == _account_listbox )
		{
			if( _account_listbox.getSelectionCount() == 0 )
			{
				_remove_button.setEnabled(false);
				_edit_button.setEnabled(false);
				_duplicate_button.setEnabled(false);
			}
			else
			{
				_remove_button.setEnabled(true);
				_edit_button.setEnabled(true);
				_duplicate_button.setEnabled(true);
			}
		}
		else if( e.getSource() == _add_button )
		{ // Add an account
        	MessageDialog.openWarning(
        		this.getShell(),
            	TextFactory.getText("Please_read_carefully"),
        		TextFactory.getText("CloudAccountPage.new_account_disclaimer"));
			AmazonAccountEditDialog dialog = new AmazonAccountEditDialog(getShell(), new AmazonConfiguration());
			int result = dialog.open();
			// A result of 0 is taken as the dialog's OK return; on any other value the new account
			// is dropped.
			if( result == 0 )
			{
				_account_list.add(dialog.getAccount());
				populateAccountList();
			}
		}
		else if( e.getSource() == _edit_button )
		{ // Edit an account
			// The stored object itself is handed to the dialog and the list entry is not replaced,
			// so a confirmed edit only needs the listbox redrawn. The cast assumes the selected
			// entry is an AmazonConfiguration.
			AmazonAccountEditDialog dialog = new AmazonAccountEditDialog(
				getShell(), (AmazonConfiguration)_account_list.get(_account_listbox.getSelectionIndex()));
			int result = dialog.open();
			if( result == 0 )
			{
				populateAccountList();
			}
		}
		else if( e.getSource() == _duplicate_button )
		{ // Duplicate an account:
			CloudAccountConfiguration account = _account_list.get(
				_account_listbox.getSelectionIndex());
			// Works on a clone, so the original entry stays as it was if the dialog is cancelled;
			// differentiate receives a read-only view of the current list to compare the copy
			// against.
			account = account.clone();
			account.differentiate(Collections.unmodifiableList(_account_list));
			AmazonAccountEditDialog dialog = new AmazonAccountEditDialog(getShell(), (AmazonConfiguration)account);
			int result = dialog.open();
			if( result == 0 )
			{
				// Repopulating clears the selection, so remember where the copy goes
				int new_index = _account_listbox.getSelectionIndex()+1;
				// Example: with the account at index 2 selected, the copy is inserted at index 3,
				// right after it, and index 3 is selected again once the rebuild has cleared the
				// selection.
				_account_list.add(new_index, account);
				populateAccountList();
				_account_listbox.setSelection(new_index);
			}
		}
		else if( e.getSource() == _remove_button )
		{ // Remove an account:
			CloudAccountConfiguration account = _account_list.get(
				_account_listbox.getSelectionIndex());
			if( account != null )
			{
				// The account moves to _deleted_account_list so that performOk can delete its
				// stored configuration; if the page is cancelled, nothing is deleted.
				_account_list.remove(account);
				_deleted_account_list.add(account);
			}
			populateAccountList();
		}
	}
	
	
	
	// ================================================================ Field(s) =================================================================
	
	private ArrayList<CloudAccountConfiguration> _account_list = new ArrayList<CloudAccountConfiguration>();
	/**
	 * Accounts removed on this page, held until performOk passes them to deleteConfigurations.
	 */
	private ArrayList<CloudAccountConfiguration> _deleted_account_list = new ArrayList<CloudAccountConfiguration>();
	private Button _add_button;
	private Button _remove_button;
	private Button _edit_button;
	private Button _duplicate_button;
	private Button _restore_on_startup;
	private List _account_listbox;
	private DurationWidget _idle_period;
}
