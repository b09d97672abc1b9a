/*
 * Lets the user view and edit the browser proxy configurations held by the
 * ProxyConfigurationManager singleton, on a preference page whose table lists one row per named
 * configuration. Selecting a row copies that BrowserProxySettings object into a details area: a
 * name, a no-proxy/fixed/automatic radio choice, HTTP and SSL host and port fields, an automatic
 * configuration URL and credentials. The Add, Delete, Copy, Make Default and Auto Detect buttons
 * act on the manager and then rebuild or update the table. applyPressed calls testApply, which
 * validates the widgets and writes them into a new or the selected settings object, and then saves
 * the manager's configuration. _selectedSettings links the two halves: null means the details
 * describe a configuration that does not exist yet, and initialize must run before any handler
 * because it creates every widget.
 */
package com.dalvinia.plugin.wpicore.editors.proxy;

import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.identity.FixedIdentityEditor;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.NameManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ProxySettingsEditor extends PreferenceWidget
{
    private ValidatedText http_port;
    private ValidatedText ssl_port;
    private Button no_proxy;
    private Button fixed_proxy;
    private Button auto_proxy;
    private Text ssl_host;
    private Text config_name;
    private Text autoconfig;
    private Text http_host;
    /**
     * The configuration the details area edits; null when no row is selected or after Add or Copy,
     * which makes testApply build a new BrowserProxySettings instead of updating this one.
     */
    private BrowserProxySettings _selectedSettings=null;
    private FixedIdentityEditor _authentication_editor;

    private ProxyConfigurationManager _manager = ProxyConfigurationManager.getInstance();

    /**
     * Indexes into myButtons that follow the order in which addButtons lists the buttons;
     * reordering that list means renumbering these.
     */
    private static int ADD_BUTTON = 0;
    private static int DELETE_BUTTON = 1;
    private static int COPY_BUTTON = 2;
    private static int DEFAULT_BUTTON = 3;
    private static int DETECT_BUTTON = 4;

    /**
     * Name of the configuration that fillProxyList or Make Default marked as default; Delete
     * compares names against it to refuse removing the default.
     */
    private String _defaultConfig = null;
    private Image defaultImage;
    private Image emptyImage;

    /**
     * Only keeps the page, its table and the two row icons; widgets are created later by
     * initialize.
     */
    public ProxySettingsEditor(WPPreferencePage page, Composite parent)
    {
        super(parent);

        _page = page;
        mySubclass = this;

        defaultImage = WPImageCache.getInstance().getImage("defaultProxy.gif");
        emptyImage = WPImageCache.getInstance().getImage("empty.gif");

        _table = _page.getTable();
    }

    @Override
    public void addButtons()
    {
        // Each entry is a label key and whether the button starts enabled; Delete, Copy and Make
        // Default start disabled because they need a selected row, and setSelectionButtons
        // switches them later.
        ArrayList buttons = new ArrayList();
        buttons.add(new String[]{ "Add", "true" });
        buttons.add(new String[]{ "Delete", "false" });
        buttons.add(new String[]{ "Copy", "false" });
        buttons.add(new String[]{ "Make_Default", "false" });
        buttons.add(new String[]{ "Auto_Detect", "true" });

        addButtons(buttons);
    }

    @Override
    public void initialize()
    {
        // The list and buttons come first, then the details widgets, and fillProxyList runs only
        // after every widget exists.
        createList();
        addButtons();
        
        // set the layout for the details area
        Group details_area = _page.getDetailsArea();
        Label l = new Label(details_area, SWT.NONE);
        l.setText(TextFactory.getText("Name:"));
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        config_name = new Text(details_area, SWT.BORDER);
        GridData name_data = new GridData(GridData.FILL_HORIZONTAL);
        name_data.horizontalSpan=6;
        config_name.setLayoutData(name_data);
        // Every detail widget starts disabled and becomes editable only after a row is selected or
        // Add or Copy is pressed.
        config_name.setEnabled(false);
        
        no_proxy = new Button(details_area, SWT.RADIO);
        no_proxy.setText(TextFactory.getText("No_Proxy"));
        no_proxy.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,false,false, 6, 1));
        addSelectionListener(no_proxy);
        no_proxy.setEnabled(false);

        fixed_proxy = new Button(details_area, SWT.RADIO);
        fixed_proxy.setText(TextFactory.getText("ProxySettingsEditor.fixed_proxy"));
        fixed_proxy.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,false,false, 6, 1));
        addSelectionListener(fixed_proxy);
        fixed_proxy.setEnabled(false);

        
        new Spacer(details_area,20,10);
        
        l = new Label(details_area, SWT.NONE);
        l.setText("");
        l.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER,false,false, 1, 1));
        l = new Label(details_area, SWT.RIGHT);
        l.setText(TextFactory.getText("HTTP"));
        l.setLayoutData(new GridData(SWT.TOP, GridData.CENTER,false,false, 1, 1));

        l = new Label(details_area, SWT.NONE);
        l.setText(TextFactory.getText("host:"));
        
        http_host = new Text(details_area, SWT.BORDER);
        http_host.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        http_host.setEnabled(false);
        // The verifier limits keystrokes to host-name characters; emptiness is checked only in
        // testApply.
        http_host.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
        
        l = new Label(details_area, SWT.NONE);
        l.setText(TextFactory.getText("port:"));
        http_port = new ValidatedText(details_area, SWT.BORDER);
        http_port.setPreferredWidth(5);
        // The verifier only keeps non-digits out; the 1 to 65535 range is enforced later by
        // parsePort when applying.
        http_port.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        GridData http_port_data = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
        http_port_data.grabExcessHorizontalSpace=false;
        http_port.setLayoutData(http_port_data);
        http_port.setEnabled(false);
        
        new Spacer(details_area,20,10);
        
        l = new Label(details_area, SWT.NONE);
        l.setText("");
        l.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER,false,false, 1, 1));
        l = new Label(details_area, SWT.RIGHT);
        l.setText(TextFactory.getText("SSL"));
        l.setLayoutData(new GridData(SWT.TOP, GridData.CENTER,false,false, 1, 1));

        l = new Label(details_area, SWT.NONE);
        l.setText(TextFactory.getText("host:"));
        
        ssl_host = new Text(details_area, SWT.BORDER);
        ssl_host.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ssl_host.setEnabled(false);
        ssl_host.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
        
        l = new Label(details_area, SWT.NONE);
        l.setText(TextFactory.getText("port:"));
        ssl_port = new ValidatedText(details_area, SWT.BORDER);
        ssl_port.setPreferredWidth(5);
        ssl_port.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        GridData ssl_layout_data = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
        ssl_port.setLayoutData(ssl_layout_data);
        ssl_layout_data.grabExcessHorizontalSpace=false;
        ssl_port.setEnabled(false);
        
        auto_proxy = new Button(details_area, SWT.RADIO);
        auto_proxy.setText(TextFactory.getText("ProxySettingsEditor.auto_proxy"));
        auto_proxy.setLayoutData(new GridData(32, GridData.CENTER,false,false, 6, 1));
        addSelectionListener(auto_proxy);
        auto_proxy.setEnabled(false);
        
        new Spacer(details_area,20,10);
        
        l = new Label(details_area, SWT.NONE);
        l.setText("");
        l.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER,false,false, 1, 1));
        l = new Label(details_area, SWT.RIGHT);
        l.setText(TextFactory.getText("URL:"));
        
        autoconfig = new Text(details_area, SWT.BORDER);
        GridData autoconfig_data = new GridData(GridData.FILL_HORIZONTAL);
        autoconfig_data.horizontalSpan=5;
        autoconfig.setLayoutData(autoconfig_data);
        autoconfig.setEnabled(false);

        // Credentials are shared by the fixed and automatic modes; fillDetails and the radio
        // handlers enable the editor for those two and disable it for no proxy.
        _authentication_editor = new FixedIdentityEditor(details_area, TextFactory.getText("Authentication_Credentials")); // label
        _authentication_editor.getControl().setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,7,1));
        _authentication_editor.setEnabled(false);

        fillProxyList();
        
        mainComposite.layout();
    }

    
    /**
     * Rebuilds every table row from the manager's list, storing each BrowserProxySettings object
     * as the row's data so getSelectedSet can return the object itself rather than look it up by
     * name.
     */
    private void fillProxyList()
	{
        // Drawing is suspended while rows are removed and re-added, and re-enabled at the end.
        _table.setRedraw(false);
		_table.removeAll();
		
		BrowserProxySettings defaultSet = _manager.getDefaultProxyConfiguration();
		
		Iterator i = _manager.getConfigList().iterator();
		String config;
		
		while(i.hasNext())
		{
            BrowserProxySettings bps = (BrowserProxySettings)i.next();
		    config = bps.getName();
			// Configurations with a null or empty name get no row and so cannot be selected or
			// edited here.
			if(config!=null && !config.equals(""))
			{
				TableItem ti = new TableItem(_table, SWT.NONE);
				ti.setText(config);
                ti.setData(bps);
				
                Image img = emptyImage;
                // The default is found by object identity, not equals, so only the exact instance
                // the manager returns gets the default icon.
                if (defaultSet == bps)
				{
                    _defaultConfig = config;
                    img = defaultImage;
				}
                ti.setImage(img);
			}
		}

        _table.redraw();
        _table.setRedraw(true);
	}

    @Override
    public void layoutDetailsArea()
    {
        
    }

    /**
     * Keeps the details area and the selection-dependent buttons in step with the table: no
     * selection clears and disables everything, otherwise the chosen object is shown and becomes
     * _selectedSettings.
     */
    private void settingsSelectionChanged()
    {
        BrowserProxySettings set = getSelectedSet();

        if (set==null)
        {
            _selectedSettings = null;
            disableAll();
            setSelectionButtons(false);
        }
        else
        {
            fillDetails(set);
            enableRadioButtons();
            _selectedSettings = set;
            setSelectionButtons(true);
        }
    }

    private void enableRadioButtons()
    {
        no_proxy.setEnabled(true);
        fixed_proxy.setEnabled(true);
        auto_proxy.setEnabled(true);
    }

    /**
     * Index -1 means no row is selected; otherwise the row's data is the object stored by
     * fillProxyList.
     */
    private BrowserProxySettings getSelectedSet()
    {
        int idx = _table.getSelectionIndex();
        if (idx == -1) return null;

        return (BrowserProxySettings)_table.getItem(idx).getData();
    }
    
    @Override
    public void widgetDefaultSelected(SelectionEvent event)
    {
    }

	/**
	 * Starts from the cleared state of disableAll and then fills only the widgets of the stored
	 * mode. The automatic check comes first because testApply sets both useAutoProxy and useProxy
	 * for automatic mode, so useProxy alone means a fixed proxy. Only widgets are filled; the
	 * settings object is not changed.
	 */
	private void fillDetails(BrowserProxySettings set)
	{
        disableAll();
        config_name.setText(set.getName());
        config_name.setEnabled(true);
        enableRadioButtons();
		
        boolean allowcredentials=true;
        
        if (set.useAutoProxy())
        {
            auto_proxy.setSelection(true);
            autoconfig.setText(set.getAutoProxy());
            autoconfig.setEnabled(true);
        }
        else if (set.useProxy())
        {
            fixed_proxy.setSelection(true);
            setFixedProxyFields(true);
            
			String s = set.getHttpProxyHost();
            // A missing host leaves its port blank too, and a negative port such as -1 leaves the
            // port field empty.
            if (s!=null)
			{
				http_host.setText(s);
				int i = set.getHttpProxyPort();
				if (i>=0)
				{
                    http_port.setText(Integer.toString(i));
				}
			}
			
            s = set.getHttpsProxyHost();
            if (s!=null)
			{
				ssl_host.setText(s);
				int i = set.getHttpsProxyPort();
				if (i>=0)
				{
                    ssl_port.setText(Integer.toString(i));
				}
			}
        }
        else
        {
            no_proxy.setSelection(true);
            allowcredentials=false;
        }
        // Credentials are loaded in every mode, but the editor is left disabled for no proxy.
        _authentication_editor.setEnabled(allowcredentials);
        _authentication_editor.setIdentity(set.getProxyCredentials());
    }

	/**
	 * Common reset used before filling, after deletion and detection: empties every field,
	 * unselects every radio button and disables them all, including the credentials editor.
	 */
	private void disableAll()
	{
	    config_name.setText("");
	    config_name.setEnabled(false);

	    no_proxy.setSelection(false);
	    no_proxy.setEnabled(false);

		fixed_proxy.setSelection(false);
	    fixed_proxy.setEnabled(false);

		auto_proxy.setSelection(false);
	    auto_proxy.setEnabled(false);
	    
		http_host.setText("");
		http_host.setEnabled(false);
		
		http_port.setText("");
		http_port.setEnabled(false);
		
		ssl_host.setText("");
		ssl_host.setEnabled(false);
		
		ssl_port.setText("");
		ssl_port.setEnabled(false);
		
		autoconfig.setText("");
		autoconfig.setEnabled(false);

        _authentication_editor.clear();
        _authentication_editor.setEnabled(false);
    }

    /**
     * Delete, Copy and Make Default all act on the selected row, so they follow the selection
     * state.
     */
    private void setSelectionButtons(boolean enabled)
    {
        myButtons.get(DELETE_BUTTON).setEnabled(enabled);
        myButtons.get(COPY_BUTTON).setEnabled(enabled);
        myButtons.get(DEFAULT_BUTTON).setEnabled(enabled);
    }

	/**
	 * Only a double-click with both Shift and Ctrl held reloads the details from the selected
	 * object, dropping edits not yet applied.
	 */
	@Override
	public void mouseDoubleClick(MouseEvent event)
	{
		if ((event.stateMask & SWT.SHIFT) != 0 &&
		    (event.stateMask & SWT.CONTROL) != 0)
		{
			BrowserProxySettings set = getSelectedSet();
			if (set!=null) fillDetails(set);
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e)
	{
	}
	
	@Override
	public void itemSelected(SelectionEvent e)
	{
	    // Each event is routed by its source widget; a source with no branch is only logged.
	    if (e.getSource()==_table)
		{
		    settingsSelectionChanged();
		}
	    else if (e.getSource()==myButtons.get(DELETE_BUTTON))
	    {
	        BrowserProxySettings settings = getSelectedSet();
	        if (settings==null) return;
	        
	        // The default is matched by name against _defaultConfig, so it cannot be deleted until
	        // another configuration is made default.
	        if (settings.getName().equals(_defaultConfig))
	        {
	            MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"),
	                    TextFactory.getText("ProxySettingsEditor.delete.default"));
	            return;
	        }
	        
	        _manager.delete(settings);

	        // Clearing the selection before rebuilding lets settingsSelectionChanged find no row
	        // and disable the details and selection buttons.
	        _selectedSettings = null;
	        _table.setSelection(-1);
	        fillProxyList();
	        _table.redraw();
	        settingsSelectionChanged();
	    }
	    else if (e.getSource()==myButtons.get(ADD_BUTTON))
	    {
	        // Add leaves no row selected and _selectedSettings null, so the next apply creates a
	        // new configuration; no proxy is preselected as the starting mode.
	        disableAll();
	        config_name.setEnabled(true);
	        enableRadioButtons();
            _table.deselectAll();
	        _selectedSettings = null;
	        _table.redraw();
	        setSelectionButtons(false);
	        no_proxy.setSelection(true);
	        _authentication_editor.setEnabled(true);
	        config_name.forceFocus();
	    }
	    else if (e.getSource()==myButtons.get(COPY_BUTTON))
	    {
	        // Copy shows the selected object's values but clears _selectedSettings, so applying
	        // adds a new configuration and the source object is untouched. The proposed name comes
	        // from NameManager, given the current table names.
	        _selectedSettings = null;
	        TableItem[] ti = _table.getSelection();	        
	        String name = ti[0].getText();
	        
	        _table.setSelection(-1);
	        setSelectionButtons(false);
	        fillDetails((BrowserProxySettings)ti[0].getData());
	        config_name.setText(NameManager.getInstance().getCopiedItemName(name,getNameList()));
	        config_name.forceFocus();
	    }
	    else if (e.getSource()==myButtons.get(DEFAULT_BUTTON))
	    {
	        BrowserProxySettings settings = getSelectedSet();
	        if (settings==null) return;
	        
	        // When the manager does not accept the new default, the recorder is notified that its
	        // proxy settings were reverted; the icon loop below runs in both cases.
	        if (_manager.setDefaultConfiguration(settings))
	        {
	            _defaultConfig = settings.getName();
	        }
	        else
	        {
	            WpiCore.getDefault().notifyRecorderProxySettingsReverted();
	        }
			// Icons are updated in place rather than by rebuilding the table, matching rows by
			// object identity and touching only images that differ.
			for(TableItem ti : _table.getItems())
			{
			    Image item_image = emptyImage;
			    if(ti.getData()==settings)
				{
				    item_image = defaultImage;
				}
			    
                if(ti.getImage()!=item_image)
				{
				    ti.setImage(item_image);
				}

			}

			_table.forceFocus();
	    }
	    else if (e.getSource()==myButtons.get(DETECT_BUTTON))
	    {
	        // The selection buttons are disabled first, because the rebuilt table has no selected
	        // row.
	        setSelectionButtons(false);

			try
			{
				_manager.reloadDefaultData();
				fillProxyList();
				disableAll();
				_table.forceFocus();
			}
			catch(Exception ex)
			{
				MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"),
						TextFactory.getText("ProxySettingsEditor.proxy.failure"));
				return;
			}
	    }
	    else if (e.getSource()==no_proxy)
	    {
	        // SWT sends selection events to the radio button being unselected as well, so each
	        // branch checks its own button's state before acting.
	        if (no_proxy.getSelection())
	        {
	            setFixedProxyFields(false);
	            emptyFixedProxyFields();
	            autoconfig.setEnabled(false);
	            autoconfig.setText("");
	            _authentication_editor.setEnabled(false);
	        }
	    }
	    else if (e.getSource() == auto_proxy)
        {
            if (auto_proxy.getSelection())
            {
                // Switching to automatic clears the fixed host and port fields but keeps any URL
                // already typed.
                setFixedProxyFields(false);
                emptyFixedProxyFields();
                autoconfig.setEnabled(true);
                _authentication_editor.setEnabled(true);
            }
            else
            {
                autoconfig.setEnabled(false);
            }
        }
        else if (e.getSource() == fixed_proxy)
        {
            if (fixed_proxy.getSelection())
            {
                // Switching to fixed enables the host and port fields as they are and discards the
                // automatic URL.
                setFixedProxyFields(true);
                autoconfig.setEnabled(false);
                autoconfig.setText("");
                _authentication_editor.setEnabled(true);
            }
            else
            {
                setFixedProxyFields(false);
            }
        }
	    else
	    {
	        Debug.log.out("No handler");
	    }
	}

    /**
     * Returns the port only when it parses and lies in 1 to 65535, otherwise null: "8080" gives
     * 8080, "0" and "70000" give null, and an empty string throws NumberFormatException, which
     * also gives null.
     */
    private static Integer parsePort(String s)
    {
        try
        {
            int port = Integer.parseInt(s);
            return (port >= 1 && port <= 65535) ? Integer.valueOf(port) : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Enables or disables the HTTP and SSL host and port fields as one group.
     */
    private void setFixedProxyFields(boolean enabled)
    {
        http_host.setEnabled(enabled);
        http_port.setEnabled(enabled);
        ssl_host.setEnabled(enabled);
        ssl_port.setEnabled(enabled);
    }

    private void emptyFixedProxyFields()
    {
        http_host.setText("");
        http_port.setText("");
        ssl_host.setText("");
        ssl_port.setText("");
    }

    @Override
    public void textModified(ModifyEvent event)
	{
	}

    /**
     * testApply has three outcomes: FALSE means validation failed and the page should stay open,
     * TRUE means a configuration was added or updated, and null means nothing was being edited. In
     * both of the last two cases the manager's whole configuration is saved. A save IOException is
     * logged, shown in an error dialog, and reported as false.
     */
    @Override
    public boolean applyPressed()
    {
		Boolean result = testApply();
		if (Boolean.FALSE.equals(result))
		{
			return false;
		}

		// testApply returned true or null; save the configuration.
		try
		{
			_manager.saveConfiguration();
		}
		catch (IOException e)
		{
			Debug.log.out("ProxySettingsEditor.applyPressed() - unable to save proxy configuration", e);
			ErrorDialog.openError(getShell(), null, null, new Status(
					Status.ERROR,
					"com.dalvinia.wpicore",
					Status.OK,
					TextFactory.getText("ProxySettingsEditor.configuration_save_failed"),
					e));
			return false;
		}
		return true;
	}

	/**
	 * Validates the details and writes them into either a new object or _selectedSettings, then
	 * registers it with the manager. Each failed check shows a warning only when _showWarnings is
	 * set and returns FALSE.
	 */
	private Boolean testApply()
	{
	    // if there are no fields to validate...
	    if (!config_name.isEnabled())
	    {
	        // A disabled name field means the details are in the cleared state of disableAll, so
	        // there is nothing to check or store.
	        return null;
	    }
	    
	    boolean newset=false;
	    BrowserProxySettings settings;
	    if (_selectedSettings==null)
	    {
	        settings=new BrowserProxySettings();
	        newset=true;
	    }
	    else
	    {
	        settings=_selectedSettings;
	    }

        String newname = config_name.getText().trim();
	    // The duplicate-name check runs only for new configurations and compares trimmed names
	    // against the table rows.
	    if (newset && newname.length() > 0)
	    {
	        for (int i = 0; i < _table.getItemCount(); i++)
	        {
	            if (_table.getItem(i).getText().trim().equals(newname))
	            {
			        if (_showWarnings)
	        		{
		                MessageDialog.openInformation(getShell(),
	                                 TextFactory.getText("Warning"),
	                                 TextFactory.getText("ProxySettingsEditor.name.duplicate"));
	        		}
	            	return Boolean.FALSE;
	            }
	        }
	    }
        
        if (no_proxy.getSelection())
        {
            settings.setUseProxy(false);
            settings.setUseAutoProxy(false);
        }
        else if (auto_proxy.getSelection())
        {
            // Automatic mode sets both flags, which is why fillDetails checks useAutoProxy before
            // useProxy.
            settings.setUseAutoProxy(true);
            settings.setUseProxy(true);

            String s = autoconfig.getText().trim();
            if (s.length() <= 0)
            {
        		if (_showWarnings)
        		{
		            MessageDialog.openInformation(getShell(),
		                    TextFactory.getText("Warning"),
		                    TextFactory.getText("ProxySettingsEditor.autoconfig.blank"));
        		}
            	return Boolean.FALSE;
            }
            settings.setAutoProxy(s);
        }
        else if (fixed_proxy.getSelection())
        {
            settings.setUseAutoProxy(false);
            settings.setUseProxy(true);
            
            String httphost = http_host.getText().trim();
            
            boolean httppresent=false;
            boolean sslpresent=false;
            
            // Each protocol is optional, but a host needs a valid port: HTTP host "proxy" with
            // port "" makes parsePort return null and fails with the HTTP port warning. At least
            // one host must be given.
            if (httphost.length()>0)
		    {
                String s = http_port.getText().trim();
                Integer port = parsePort(s);
                if (port == null)
                {
            		if (_showWarnings)
            		{
			            MessageDialog.openInformation(getShell(),
			                    TextFactory.getText("Warning"),
			                    TextFactory.getText("ProxySettingsEditor.httpport.blank"));
            		}
                	return Boolean.FALSE;
                }
                settings.setProxy("http", httphost,port);
                httppresent=true;
		    }
            
            String sslhost = ssl_host.getText().trim();
            if (sslhost.length()>0)
            {
                String s = ssl_port.getText().trim();
                Integer port = parsePort(s);
                if (port == null)
                {
            		if (_showWarnings)
            		{
			            MessageDialog.openInformation(getShell(),
			                    TextFactory.getText("Warning"),
			                    TextFactory.getText("ProxySettingsEditor.sslport.blank"));
            		}
                	return Boolean.FALSE;
                }
                settings.setProxy("https", sslhost,port);
                sslpresent=true;
            }
            
            if (!httppresent && !sslpresent)
            {
        		if (_showWarnings)
        		{
		            MessageDialog.openInformation(getShell(),
		                    TextFactory.getText("Warning"),
		                    TextFactory.getText("ProxySettingsEditor.ports.blank"));
        		}
            	return Boolean.FALSE;
            }
        }

        // Credentials are stored in every mode, including no proxy, where the editor is disabled
        // but still supplies its identity.
        settings.setProxyCredentials(_authentication_editor.getIdentity());
        
        
        // A blank name is rejected only after the mode checks pass.
        if (newname.length() > 0)
        {
	        settings.setName(newname);
	        if (newset)
	        {
			    _manager.addConfiguration(settings);
			}
			else
			{
                // When the manager reports that the update was not accepted, the recorder is told
                // its proxy settings were reverted.
                if (!_manager.updateConfiguration(settings))
                {
                    WpiCore.getDefault().notifyRecorderProxySettingsReverted();
                }
			}
	        
	        fillProxyList();
	        // The rebuild drops the selection, so a new configuration's row is found by name and
	        // selected, and settingsSelectionChanged makes it _selectedSettings; the next apply
	        // then updates it instead of adding it again.
	        if (newset)
	        {
		        for (int i=0;i<_table.getItemCount();i++)
		        {
		            String name = _table.getItem(i).getText();
		            if (name.equals(settings.getName()))
		            {
		                _table.setSelection(i);
		                config_name.forceFocus();
		                settingsSelectionChanged();
		            }
		        }
	        }
	        
	        return Boolean.TRUE;
        }
        else
        {
    		if (_showWarnings)
    		{
	            MessageDialog.openInformation(getShell(),
	                    TextFactory.getText("Warning"),
	                    TextFactory.getText("ProxySettingsEditor.name.blank"));
    		}
        	return Boolean.FALSE;
        }
	}
	
	/**
	 * Drops unapplied edits by reloading the widgets from the selected object's stored values, or
	 * clears the details when nothing is selected.
	 */
	@Override
	public void setDefaultData()
	{
        if (_selectedSettings != null)
		{
            fillDetails(_selectedSettings);
		}
        else
        {
        	disableAll();
        }
    }

	/**
	 * Null until fillProxyList finds the manager's default object or Make Default succeeds.
	 */
	public String getDefaultConfig()
	{
	    return _defaultConfig;
	}
    
    /**
     * Collects the current row names, which NameManager uses to pick a name for a copy.
     */
    private List<String> getNameList()
    {
        ArrayList<String> l = new ArrayList<String>();
        for (int i=0;i<_table.getItemCount();i++)
        {
            String name = _table.getItem(i).getText();
            l.add(name);
        }
        return l;
    }

    @Override
    public void okPressed()
    {
    }

    @Override
    public void widgetEvent(Event event)
    {
    }

}
