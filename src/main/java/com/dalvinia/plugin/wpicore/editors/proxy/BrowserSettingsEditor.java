package com.dalvinia.plugin.wpicore.editors.proxy;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.Chrome;
import com.webperfcenter.browser.CustomBrowser;
import com.webperfcenter.browser.Mozilla;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Preference editor for the browsers that can be launched. The table lists the browsers held by
 * the manager, and the details area shows the selected one. Edits reach the manager only through
 * applyPressed.
 */
public class BrowserSettingsEditor extends PreferenceWidget
{
	/**
	 * The text widget that shows the name of the browser.
	 */
	private Text _name;
	
	/**
	 * The text widget that shows the path to the executable for the browser.
	 */
	private Text _path;
	
	/**
	 * The text widget that shows the version of the browser.
	 */
	private Text _version;
	
	/**
	 * If checked the selected browser clears cookies before launching.
	 */
	private Button _cookies;
	
	/**
	 * If checked the selected browser clears it's cache before launching.
	 */
	private Button _cache;
	
	/**
	 * Opens a file dialog to choose the executable of the browser.
	 */
	private Button _chooser;
	
	/**
	 * If checked the selected browsers proxy settings will be updated with
	 * the system proxy settings before launching.
	 */
	private Button _use_system_settings;
	
	/**
	 * If checked the Webperfcenter GUI keeps recording after the browser
	 * used to launch the recording exits.
	 */
	private Button _continue_recording;
	
	/**
	 * A reference that points to the currently selected browser.
	 */
	private Browser _selectedBrowser = null; 
	
	/**
	 * A reference that will point to the new browser that was just created.
	 */
	private Browser _newBrowser = null; 
	
	/**
	 * Reference to the BrowserConfigurationManager instance which
	 * reads and writes the browser settings.
	 */
	private BrowserConfigurationManager _manager = BrowserConfigurationManager.getInstance();
	
	/**
	 * Indexes of the buttons in the bottom button bar; these should be
	 * updated if a button is added/removed from the bottom buttons.
	 */
	private static int ADD_BUTTON = 0;
	/**
	 * These indexes must match the order of the list built in addButtons(), because every handler
	 * looks its button up in myButtons by these values.
	 */
	private static int DELETE_BUTTON = 1;
	private static int DEFAULT_BUTTON = 2;
	private static int DETECT_BUTTON = 3;
	
	/**
	 * The name of the default browser is saved so when the browser selection
	 * changes this string value can be re-selected from the table.
	 */
	private String _defaultBrowser = null;
	
	/**
	 * An Image object referencing the Icon image, used to indicate the default
	 * browser in the table.
	 */
	private Image defaultImage;
	
	/**
	 * An Image object referencing the blank icon image, used to clear the last default image
	 * icon.
	 */
	private Image emptyImage;
	
	/**
	 * The class that handles the SWT events caused by the user viewing, 
	 * editing or updating the available browsers.
	 * @param page the DalviNia Preference Page instance.
	 * @param parent the parent composite.
	 */
	public BrowserSettingsEditor(WPPreferencePage page, Composite parent)
	{		
		super(parent);
		mySubclass = this;
		_page = page;
		defaultImage = WPImageCache.getInstance().getImage("defaultProxy.gif");
		emptyImage = WPImageCache.getInstance().getImage("empty.gif");
		// This must come after _page is set, because the table belongs to the preference page and
		// is shared with it.
		_table = _page.getTable();
	}
	
	/**
	 * The order of these entries fixes ADD_BUTTON through DETECT_BUTTON. Delete and Make_Default
	 * start at "false", which is the same state updateButtonStates(null) gives when nothing is
	 * selected.
	 */
	public void addButtons() {
		ArrayList buttons = new ArrayList();
		buttons.add(new String[]{"Add", "true"});
		buttons.add(new String[]{"Delete", "false"});
		buttons.add(new String[]{"Make_Default", "false"});
		buttons.add(new String[]{"Auto_Detect", "true"});
		addButtons(buttons);
	}
	
	/**
	 * Initialize all necessary UI components so that the browser settings can be
	 * viewed/edited.
	 */
	public void initialize()
	{
		createList();
		addButtons();
		Group details_area = _page.getDetailsArea();

		// The spans below assume a seven-column details grid. Name (1+3) and Version (1+2) share
		// one row. Path takes 1+5 plus the chooser. Each check box row is an empty label plus a
		// span of 6. Changing one span shifts every later widget.
		Label l = new Label(details_area, SWT.NONE);
		l.setText(TextFactory.getText("Name:"));
		l.setLayoutData(new GridData(SWT.BEGINNING , SWT.BEGINNING , false, false, 1, 1 ));
		_name = new Text(details_area, SWT.BORDER);
		GridData name_data = new GridData(GridData.FILL_HORIZONTAL);
		name_data.horizontalSpan = 3;
		_name.setLayoutData(name_data);
		_name.setEnabled(false);
		
		l = new Label(details_area, SWT.NONE);
		l.setText(TextFactory.getText("Version:"));
		l.setLayoutData(new GridData(SWT.BEGINNING , SWT.BEGINNING , false, false, 1, 1 ));
		_version = new Text(details_area, SWT.BORDER);
		GridData version_data = new GridData(GridData.FILL_HORIZONTAL);
		version_data.horizontalSpan = 2;
		_version.setLayoutData(version_data);
		_version.setEnabled(false);
		
		l = new Label(details_area, SWT.NONE);
		l.setText(TextFactory.getText("Path:"));
		l.setLayoutData(new GridData(SWT.BEGINNING , SWT.BEGINNING , false, false, 1, 1 ));
		_path = new Text(details_area, SWT.BORDER);
		GridData path_data = new GridData(SWT.FILL , SWT.BEGINNING , true, false, 5, 1);
		path_data.grabExcessHorizontalSpace = true;
		_path.setLayoutData(path_data);
		_path.setEnabled(false);
		
		_chooser = new Button(details_area, SWT.PUSH);
		_chooser.setText(TextFactory.getText("BrowserSettingsEditor.button.choose"));
		_chooser.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){				
				FileDialog fd = new FileDialog(getShell(), SWT.SINGLE);
				String fileName = fd.open();
				if(fileName != null) {
					// This is a case-sensitive substring test on the whole path, so a folder named
					// firefox also matches. If the profile dialog is cancelled, no browser object
					// is made, but the path text is still set below.
					if(fileName.contains("firefox")){
						DirectoryDialog profile_dialog = new DirectoryDialog(getShell(), SWT.SINGLE);
						profile_dialog.setText("Select location of the profile to start Firefox with");
						String profile_location = profile_dialog.open();
						
						if(profile_location != null) {
							Mozilla firefox = new Mozilla("Firefox", "?", fileName);
							firefox.setProfilePath(profile_location);
							firefox.setPrefsFilename("prefs.js");
							_newBrowser = firefox;
							fillDetails(_newBrowser);
						}
					}
					// This is not an else branch, so a path containing both words ends up as a
					// Chrome entry.
					if(fileName.contains("chrome")){
						_newBrowser = new Chrome(Chrome.NAME, "?", new File(fileName));
						fillDetails(_newBrowser);
					}
					// This is set after fillDetails, because fillDetails clears the path field
					// first.
					_path.setText(fileName);
				}
			}
		});
		_chooser.setLayoutData(new GridData(SWT.BEGINNING , SWT.BEGINNING , false, false, 1, 1 ));
		_chooser.setEnabled(false);
		
		l = new Label(details_area, SWT.NONE);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		_cookies = new Button(details_area, SWT.CHECK);
		_cookies.setText(TextFactory.getText("BrowserSettingsEditor.label.cookies"));
		_cookies.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 6, 1));
		_cookies.setEnabled(false);
		l = new Label(details_area, SWT.NONE);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		
		_cache = new Button(details_area, SWT.CHECK);
		_cache.setText(TextFactory.getText("BrowserSettingsEditor.label.cache"));
		_cache.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 6, 1));
		_cache.setEnabled(false);
		l = new Label(details_area, SWT.NONE);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		
		
		_use_system_settings = new Button(details_area, SWT.CHECK);
		_use_system_settings.setText(TextFactory.getText("BrowserSettingsEditor.label.use_system_proxy_settings"));
		_use_system_settings.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 6, 1));
		_use_system_settings.setEnabled(false);
		
		l = new Label(details_area, SWT.NONE);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		_continue_recording = new Button(details_area, SWT.CHECK);
		_continue_recording.setText(TextFactory.getText("BrowserSettingsEditor.label.continue_recording_after_process_exits"));
		_continue_recording.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 6, 1));
		_continue_recording.setEnabled(false);
		
		fillBrowserList();
		mainComposite.layout();
	}
	
	/**
	 * Rebuilds the browser table from the browsers known to the manager
	 * and marks the default browser.
	 */
	private void fillBrowserList()
	{
		// clear the item from the old table
		_table.setRedraw(false);
		// Redraw stays off until the matching setRedraw(true) below, so the table does not flicker
		// while it is rebuilt.
		_table.removeAll();

		Browser defaultBrowser = _manager.getDefaultBrowser();
		boolean defaultNull = defaultBrowser == null;
		int num_browsers = _manager.getNumberBrowsers();
		
		// Make the table item
		for(int i = 0 ; i < num_browsers ; i++)
		{
			Browser b = _manager.getBrowser( i );
			String browsername = b.getName();
			// Browsers with an empty name get no row.
			if(browsername.equals("")) continue;
			TableItem ti = new TableItem(_table, SWT.NONE);
			ti.setText(browsername);
			ti.setData(b);
			Image img = emptyImage;
			// The default browser is matched by name, not by object identity.
			if(!defaultNull && browsername.equals(defaultBrowser.getName())) {
				_defaultBrowser = browsername;
				img = defaultImage;
			}
			ti.setImage(img);
		}
		
		// With no default from the manager, the first listed browser becomes the default and is
		// stored with the manager. The message is logged even when the table is empty.
		if(defaultBrowser == null)
		{	
			if(_table.getItemCount() > 0 && (_table.getItem(0) != null) && (_manager.getBrowser(0) != null))
			{
				_defaultBrowser = _table.getItem(0).getText();
				_manager.setDefaultBrowser((Browser)_table.getItem(0).getData());
				_table.getItem(0).setImage(defaultImage);
			}
			Debug.log.out("BrowserSettingsEditor.fillBrowserList(): No default browser received from browser config manager");
		}
		
		_table.redraw();
		_table.setRedraw(true);
		mainComposite.redraw();
	}
	
	/**
	 * When a different browser is selected in the table, populate the children widgets in the details area
	 * so that the selected browsers settings can be viewed/updated.
	 */
	private void settingsSelectionChanged()
	{
		Browser b = getSelectedSet();
		if(b == null)
		{
			_selectedBrowser = null;
			disableAll();
			updateButtonStates( null );
		}
		else
		{
			fillDetails(b);
			_selectedBrowser = b;
			updateButtonStates( _selectedBrowser );
			// Auto-discovered browsers keep their executable; only user-added ones get the file
			// chooser.
			if ( !b.isAutoDiscovered() ) _chooser.setEnabled( true );
		}
	}

	/**
	 * Gets and returns the browser specified in the table.
	 * @return - Browser instance of the browser 
	 * selected in the table, or null if nothing is selected.
	 */
	private Browser getSelectedSet()
	{
		int idx = _table.getSelectionIndex();
		if(idx == -1) return null;
		
		return (Browser)_table.getItem(idx).getData();
	}
	
	public void widgetDefaultSelected(SelectionEvent event) { }
	
	/**
	 * Fills details of the browser; This function invokes a call to "disableAll()"
	 * so need to ensure edits from the user across another browser changes are
	 * retained.
	 */
	private void fillDetails(Browser b)
	{
		// Anything typed into the details and not yet applied is discarded here.
		disableAll(); // First reset the widgets, may have been edited
		_name.setText(b.getName()); // Current name
		_name.setEnabled(true);
		// The path is editable only for user-added browsers that already have a path.
		_path.setEnabled((!b.isAutoDiscovered() && b.getPath() != null));
		_path.setText(b.getPath() == null ? "" : b.getPath()); // Current path
		// Cookie and cache options apply to every kind but CustomBrowser. The proxy and
		// continue-recording options apply only to CustomBrowser.
		_cookies.setEnabled(!(b instanceof CustomBrowser));
		_cookies.setSelection(b.getClearCookies()); // Current cookie setting
		_cache.setEnabled(!(b instanceof CustomBrowser));
		_cache.setSelection(b.getClearCache()); // Current cache setting
		_use_system_settings.setSelection(b.getUseSystemSettings());
		_use_system_settings.setEnabled((b instanceof CustomBrowser));
		_continue_recording.setSelection(b.getContinueRecordingAfterProcessExit());
		_continue_recording.setEnabled((b instanceof CustomBrowser));
		if(b.getVersion() == null) 
			_version.setText("");
		else
			_version.setText(b.getVersion());
	}
	
	/**
	 * Just reset all the widgets to their default state and disables
	 * them from editing.
	 */
	private void disableAll()
	{
		_name.setText("");
		_name.setEnabled(false);
		_path.setText("");
		_path.setEnabled(false);
		_version.setText("");
		_version.setEnabled(false);
		_cache.setEnabled(false);
		_cache.setSelection(false);
		_cookies.setEnabled(false);
		_cookies.setSelection(false);
		_chooser.setEnabled(false);
		
		_use_system_settings.setEnabled(false);
		_use_system_settings.setSelection(false);
		_continue_recording.setEnabled(false);
		_continue_recording.setSelection(false);
	}
	
	/**
	 * Update the state of the the buttons to accomodate changes such as
	 * selections, etc.
	 * @param browser - The currently selected browser
	 */
	private void updateButtonStates( Browser browser ) 
	{
		if ( browser == null ) {
			myButtons.get(DELETE_BUTTON).setEnabled( false );
			myButtons.get(DEFAULT_BUTTON).setEnabled( false );
			return;
		}
		
		// A system default browser cannot be deleted. Any selected browser can be made the
		// default.
		if ( browser.isSystemDefault() ) myButtons.get(DELETE_BUTTON).setEnabled( false );
		else myButtons.get(DELETE_BUTTON).setEnabled( true );
		
		myButtons.get(DEFAULT_BUTTON).setEnabled( true );
	}

	/**
	 * The only mouse event we're interested in is a double click
	 * specifically a ctrl+shift double click;
	 * when that happens the details of the selected browser are filled in.
	 */
	public void mouseDoubleClick(MouseEvent event)
	{
		// Both Ctrl and Shift must be held; a plain double click does nothing.
		if((event.stateMask & SWT.CONTROL) != 0 && (event.stateMask & SWT.SHIFT) != 0)
		{
			Browser b = getSelectedSet();
			if(b != null) fillDetails(b);
		}
	}
	
	public void layoutDetailsArea() {};
	
	public void mouseClicked(MouseEvent e) { };
	
	public void itemSelected(SelectionEvent e) {
		
		if ( e.getSource() == _table ) settingsSelectionChanged();
		else if ( e.getSource() == myButtons.get(DELETE_BUTTON) ) {
			
			int idx = _table.getSelectionIndex();
			if(idx == -1) return;
			
			Browser b = (Browser)_table.getItem(idx).getData();

			// The default browser cannot be deleted
			if(b.getName().equals(_defaultBrowser)) {
				MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"),
						  TextFactory.getText("BrowserSettingsEditor.delete.default"));
				return;
			}
			_manager.delete(b);
			_selectedBrowser = null;
			// The selection is cleared before the rebuild, so settingsSelectionChanged finds
			// nothing selected and disables the details.
			_table.setSelection(-1);
			fillBrowserList();
			_table.redraw();
			settingsSelectionChanged();
		}
		else if ( e.getSource() == myButtons.get(ADD_BUTTON) ) {
			
			// Only name, path and chooser are left enabled for a new entry. _newBrowser is reset,
			// so applyPressed builds a CustomBrowser unless the chooser supplies a browser.
			disableAll(); // Clear and disable all of the text fields
			_name.setEnabled(true);
			_table.deselectAll(); // Deselect any selected item in the table
			_selectedBrowser = null;
			_newBrowser = null;
			_table.redraw();
			updateButtonStates(null);
			_path.setEnabled(true);
			_chooser.setEnabled(true);
			_name.forceFocus();
		}
		else if ( e.getSource() == myButtons.get(DEFAULT_BUTTON) ) {
			
			// The row is matched by its text. Any other row still showing the default icon
			// (compared by instance) is cleared, so only one row keeps the icon.
			TableItem[] ti = _table.getItems();
			TableItem[] sel = _table.getSelection();
			String selected = sel[0].getText();
			for(int i = 0; i < ti.length; i++) {
				if(ti[i].getText().equals(selected)){
					_manager.setDefaultBrowser((Browser)ti[i].getData());
					ti[i].setImage(defaultImage);
					_defaultBrowser = selected;
				} else if(ti[i].getImage() == defaultImage) {
					ti[i].setImage(emptyImage);
				}
			}
			_table.forceFocus();
		}
		else if ( e.getSource() == myButtons.get(DETECT_BUTTON) ) {
			
			// The list is rebuilt from the manager's new state, then everything is left
			// unselected.
			updateButtonStates(null);
			_manager.autoDetect();
			fillBrowserList();
			disableAll();
			_table.setSelection(-1);
			_selectedBrowser = null;
		}
		else Debug.log.out("No handler");
	}
	
	public void textModified(ModifyEvent e) {
	};
	
	/**
	 * Callback for the apply button, clicking apply will save all
	 * the changes the user made in the details area. This function
	 * will first do some error checking to ensure the user supplied
	 * details are acceptable.
	 */
	public boolean applyPressed() {
		
		// A disabled name field means nothing is being edited, and that counts as success.
		// Returning false blocks the apply.
		if(!_name.isEnabled()) return true;
		Browser o;
		boolean newset = false;
		
		// No selection means a new entry. It comes from the chooser, or from a placeholder
		// CustomBrowser that is renamed below.
		if(_selectedBrowser == null)
		{
			if(_newBrowser == null)
				o = new CustomBrowser("tmp", "tmp");
			else
				o = _newBrowser;
			newset = true;	
		}
		else
			o = _selectedBrowser;
		
		String newname = _name.getText().trim();
		
		// Duplicate names are checked only for new entries, comparing trimmed text.
		if(newset && newname.length() > 0) {
			for(int i = 0; i < _table.getItemCount(); i++) {
				if(_table.getItem(i).getText().trim().equals(newname)) {
					if(_showWarnings)
						MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"),
								  TextFactory.getText("BrowserSettingsEditor.name.duplicate"));
					return false;
				}
			}
		}
		
		if(newname.trim().length() > 0) {
			
			String pathname = _path.getText();
			if(pathname.length() <= 0)
			{
				if(_showWarnings)
					MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"),
																  TextFactory.getText("BrowserSettingsEditor.path.blank"));
				return false;
			
			}
			
			File file = new File(pathname);
			// Only existence is checked, for either a file or a directory.
			if(!file.exists()) {
				if(_showWarnings)
					MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"),
							TextFactory.getText("BrowserSettingsEditor.invalid.path"));
				return false;
			}
			o.setPath(pathname);
			
			// The version is checked and saved only while its field is enabled. fillDetails and
			// disableAll both leave it disabled.
			if(_version.isEnabled()) {
				String vername = _version.getText().trim();
				if(vername.contains("<unknown>")) {
					if(_showWarnings) 
						MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"),
							  TextFactory.getText("BrowserSettingsEditor.invalid.version"));
					return false;
				}
				o.setVersion(vername);
			}
			
			// For new entries the check box states are not copied. For existing entries they are
			// copied from the details area.
			if(newset) {
				o.setAutoDiscovered(false);
			} else {
				o.setClearCache(_cache.getSelection());
				o.setClearCookies(_cookies.getSelection());
				o.setUseSystemSettings(_use_system_settings.getSelection());
				o.setContinueRecordingAfterProcessExit(_continue_recording.getSelection());
			}
			o.setName(newname);
			
			// New entries are handed to the manager. Existing ones were changed in place and only
			// need saving.
			if(newset)
				_manager.addBrowser(o);
			else
				_manager.saveBrowsers();
			
			fillBrowserList();
			
			// The rebuild cleared the selection, so the saved browser is reselected by name.
			for(int i = 0; i < _table.getItemCount(); i++){
				
				String name = _table.getItem(i).getText();
				if(name.equals(o.getName())) {
					_table.setSelection(i);
					_name.forceFocus();
					settingsSelectionChanged();
				}
			}
		}
		else
		{
			if(_showWarnings)
				MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"),
																			  TextFactory.getText("BrowserSettingsEditor.name.blank"));
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Callback for the "Restore Defaults" button. This will populate
	 * the details area with the currently selected browser's settings.
	 */
	public void setDefaultData() {
		if(_selectedBrowser != null)
			fillDetails(_selectedBrowser);
		else
			disableAll();
	}
	
	public void okPressed() {};
	
	public void widgetEvent(Event e) {};
	
	/**
	 * Returns the name of the browser that user chose as
	 * the default browser.
	 * @return - String value of the default browser.
	 */
	public String getDefaultBrowser()
	{
		return _defaultBrowser;
	}
	
};
