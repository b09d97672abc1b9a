/*
 * Provides a preference page where the user types diagnostic flags, one per line, and can activate
 * or deactivate them at once, save the diagnostic log file to disk, or copy the diagnostics logs
 * to the clipboard. createContents builds the text area and four buttons and fills the text from
 * the plug-in settings group; performOk writes the text back under the same group and key. Button
 * presses go to widgetSelected, which sends copy and save to copyLog and saveLog. For the other
 * two buttons, it filters the text through createDiagnosticList, calls DebugProperties and reports
 * the result in _message_label.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.FileAndConsoleLogger;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.SizeLimitedComposite;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class provides an area for users to enter in diagnostic flags.
 */
public class DiagnosticsPreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage, SelectionListener
{
	// ================================================================ Constant(s) ==============================================================
    public static final String SETTINGS_GROUP = "preference.DiagnosticsPreferencePage";
    /**
     * Key within SETTINGS_GROUP under which the raw text of the flags area is stored.
     */
    public static final String SETTINGS = "settings";
	/**
	 * File name offered by default in the save dialog.
	 */
	public static final String DEFAULT_FILE_NAME = "diagnostic.log";
	

	// ================================================================ Constructor(s) ===========================================================
    
	/**
	 * constructor
	 */
    public DiagnosticsPreferencePage()
    {
        super();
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
     * This method is called when initializing/creating the composite.  It
     * should create the different controls on the page.
     */
    protected Control createContents(Composite parent)
    {
    	Composite body = new SizeLimitedComposite(parent, SWT.NONE, 300, 500);
    	GridLayout layout = new GridLayout(1, false);
    	layout.verticalSpacing = 10;
        body.setLayout(layout);
        
        Label info = new Label(body, SWT.NONE);
        info.setText(TextFactory.getText("DiagnosticsPreferencePage.info.label"));
        info.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.VERTICAL_ALIGN_FILL, false, false));
        
        _diagnostic_flags = new Text(body, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData layout_data = new GridData();
		layout_data.grabExcessVerticalSpace = true;
		layout_data.grabExcessHorizontalSpace = true;
		layout_data.horizontalAlignment = GridData.HORIZONTAL_ALIGN_FILL;
		layout_data.verticalAlignment = GridData.VERTICAL_ALIGN_FILL;
		_diagnostic_flags.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Restores the text stored by performOk; when nothing has been stored yet, the area stays
		// empty.
		String saved_settings = WpiCore.getDefault().getSettings(SETTINGS_GROUP).get(SETTINGS);
		if( saved_settings != null )
		{
			_diagnostic_flags.setText(saved_settings);
		}
		
        Composite button_area = new Composite(body, SWT.NONE);
        button_area.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Places the activate and deactivate buttons on the west side and the save and copy
        // buttons on the east side of one row.
        BorderLayout button_area_layout = new BorderLayout(0, 0);
        button_area_layout.setInsets(0, 0);
        button_area.setLayout(button_area_layout);
		Composite left_button_area = new Composite(button_area, SWT.NONE);
		left_button_area.setLayoutData(BorderLayout.WEST);
		left_button_area.setLayout(new RowLayout());
		_activate_button = new Button(left_button_area, SWT.PUSH);
		_activate_button.setText(TextFactory.getText("DiagnosticsPreferencePage.button.activate"));
		_activate_button.setToolTipText(TextFactory.getText("DiagnosticsPreferencePage.button.activate.tooltip"));
		_activate_button.addSelectionListener(this);
        _deactivate_button = new Button(left_button_area, SWT.PUSH);
		_deactivate_button.setText(TextFactory.getText("DiagnosticsPreferencePage.button.deactivate"));
		_deactivate_button.setToolTipText(TextFactory.getText("DiagnosticsPreferencePage.button.deactivate.tooltip"));
		_deactivate_button.addSelectionListener(this);
		Composite right_button_area = new Composite(button_area, SWT.NONE);
		right_button_area.setLayoutData(BorderLayout.EAST);
		right_button_area.setLayout(new RowLayout());
		_save_button = new Button(right_button_area, SWT.PUSH);
		_save_button.setText(TextFactory.getText("DiagnosticsPreferencePage.button.save"));
		_save_button.setToolTipText(TextFactory.getText("DiagnosticsPreferencePage.button.save.tooltip"));
		_save_button.addSelectionListener(this);
        _copy_button = new Button(right_button_area, SWT.PUSH);
		_copy_button.setText(TextFactory.getText("DiagnosticsPreferencePage.button.copy"));
		_copy_button.setToolTipText(TextFactory.getText("DiagnosticsPreferencePage.button.copy.tooltip"));
		_copy_button.addSelectionListener(this);

		// Shows the outcome of the latest activate or deactivate press.
		_message_label = new Label(body, SWT.NONE);
		_message_label.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        return body;
    }    
    
    
    // ================================================================ Method(s) ================================================================
    
    /**
     * This method is called after a user finishes interacting with this Page.
     * This method will save our text area into our Preference store.
     */
    @Override
    public boolean performOk()
    {
    	// Stores only the raw text, comments and blank lines included; flags take effect only
    	// through the activate button, not here.
    	WpiCore.getDefault().getSettings(SETTINGS_GROUP).put(SETTINGS, _diagnostic_flags.getText());
        return true;
    }
    
    
    /**
     * Creates the diagnostic list without any blank lines or comments
     * @return The list of flags should be diagnosed
     */
    private ArrayList<String> createDiagnosticList()
    {
    	ArrayList<String> lines;
		try
		{
			// If reading the text into lines fails, the error is logged and an empty list is
			// returned, which widgetSelected then reports as having no flags.
			lines = FileUtilities.readTextLines(_diagnostic_flags.getText());
		}
		catch(IOException ex)
		{
			Debug.log.out("DiagnosticsPreferencePage.widgetSelected()", ex);
			return new ArrayList<String>();
		}
    	ArrayList<String> diagnostics = new ArrayList<String>();
    	for( String line : lines )
    	{ // fix the line up a bit if required:
    		// Trimming first means an indented '#' line still counts as a comment and a
    		// whitespace-only line counts as blank. Example: the lines '  # note', '   ' and ' a.b
    		// ' yield just 'a.b'.
    		line = line.trim(); // remove excess whitespace
    		if( line.startsWith("#") || line.length() == 0 )
    		{ // No-op
    		}
    		else 
    		{
    			diagnostics.add(line);
    		}
    	}
    	return diagnostics;
    }
    
    
    /**
     * Copies the diagnostics logs to the clipboard
     */ 
    private void copyLog()
    {
    	// Wraps the logs as plain text for the plug-in's shared clipboard, replacing whatever it
    	// held.
    	Object[] data = new Object[]{ WpiCore.getDefault().getDiagnosticsLogs() };
    	Transfer[] transfers = new Transfer[]{ TextTransfer.getInstance() };
    	WpiCore.getDefault().getClipboard().setContents(data, transfers);
	}
    
    
    /**
     * Method that saves the current Diagnostic Console file to disk.
     */
    private void saveLog()
    {
    	FileDialog dialog = new FileDialog(this.getShell(), SWT.SAVE);
    	dialog.setFileName(DEFAULT_FILE_NAME);
    	String filename = dialog.open();
    	// open returns null when the user cancels the dialog.
    	if( filename == null )
    	{ // Cancel
    		return;
    	}
		try
		{
			File log_file = new File(filename);
	    	// The cast requires the active Debug.log to be a FileAndConsoleLogger; only
	    	// IOException is caught below.
	    	File source = ((FileAndConsoleLogger)Debug.log).getLogFile();
	    	if( source == null )
	    	{ // Problem with obtaining the log: create an empty file:
	    		// With no log file available, an empty file is still created at the chosen path.
	    		log_file.createNewFile();
	    	}
	    	else
	    	{ // Copy the log:
	    		FileUtilities.copyFile(source, log_file);
	    	}
		}
		catch(IOException e)
		{
        	// Any IO failure while creating or copying the file is shown with its own localized
        	// message.
        	MessageDialog.openError(
        		this.getShell(),
	            TextFactory.getText("DiagnosticsPreferencePage.save.error"),
	            e.getLocalizedMessage());
		}
	}
    
    
    // Implements SelectionListener ---------------------------------
    
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Copy and save return early because they need no flags; any other press goes on to
		// activate or deactivate.
		if( e.getSource() == _copy_button )
		{
			copyLog();
			return;
		}
		else if( e.getSource() == _save_button )
		{
			saveLog();
			return;
		}
		ArrayList<String> flags = createDiagnosticList();
    	// An empty list covers both text made only of comments or blank lines and a failed read.
    	if( flags.size() == 0 )
    	{ // No diagnostic settings exist:
    		_message_label.setText(TextFactory.getText("DiagnosticsPreferencePage.message.nothing"));
    		return;
    	}
    		
		int settings_changed;
    	String changed_message;
    	if( e.getSource() == _activate_button  )
    	{
    		// Passes the page's class loader to DebugProperties along with the flags; the returned
    		// count is taken as how many flags changed.
    		settings_changed = DebugProperties.activateSettings(flags, this.getClass().getClassLoader());
    		changed_message = TextFactory.getText("DiagnosticsPreferencePage.message.activate",
    			new Object[]{ settings_changed });
    	}
    	else // de-activate:
    	{
    		// Any source other than the activate button lands here; once copy and save have
    		// returned, only the deactivate button remains.
    		settings_changed = DebugProperties.deactivateSettings(flags, this.getClass().getClassLoader());
    		changed_message = TextFactory.getText("DiagnosticsPreferencePage.message.deactivate",
    			new Object[]{ settings_changed });
    	}
    	// Example: with 5 flags of which 3 changed, the failed text with a count of 2 is appended
    	// to the message.
    	if( settings_changed < flags.size() )
    	{ // Display some error information:
    		changed_message += " " + TextFactory.getText("DiagnosticsPreferencePage.message.failed",
    			new Object[]{ (flags.size() - settings_changed) });
    	}
    	_message_label.setText(changed_message);
	}
	

	// ================================================================ Field(s) =================================================================
    
    private org.eclipse.swt.widgets.Text _diagnostic_flags;
    
    private Label _message_label;
    private Button _activate_button;
    private Button _deactivate_button;
    private Button _copy_button;
    private Button _save_button;
}
