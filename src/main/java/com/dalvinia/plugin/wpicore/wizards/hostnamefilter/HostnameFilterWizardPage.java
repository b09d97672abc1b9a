/*
 * Shows a test case's recorded hostnames in a hierarchical selector, so the user can choose which
 * hosts to keep, and remembers hostname preferences between runs. The constructor builds the
 * preferences from the test case and loads saved values from two properties files: a config file
 * gives defaults and the user's preferences file overrides them. The selector and the page share
 * one HostnamePreferences object. apply() writes the unselected hosts to the test case as filtered
 * hostnames and saves the preferences back to the user file.
 */
package com.dalvinia.plugin.wpicore.wizards.hostnamefilter;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.HierarchicalHostnameSelector;
import com.dalvinia.plugin.wpicore.dialogs.HostnamePreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard page which presents the recorded hostnames of a test case in a
 * hierarchical selector.  The hostnames left unselected are applied to the
 * test case as filtered hostnames, and the hostname preferences are stored
 * in the user's domains file.
 *
 */
public class HostnameFilterWizardPage extends WizardPage {
	
	private final HierarchicalHostnameSelector _selector;
	private final HTTPTestCase _testcase;
	/**
	 * Not final because the constructor replaces it with a layered instance once the config file
	 * has loaded.
	 */
	private Properties _properties;
	private final HostnamePreferences _preferences;

	public HostnameFilterWizardPage(String pageName, HTTPTestCase testcase) {
		super(pageName);

		_testcase = testcase;
		_preferences = new HostnamePreferences(testcase.getRecordedHostnames(false), 
				testcase.getRecordedHostnames(true));
		_selector = new HierarchicalHostnameSelector(_preferences);
		_properties = new Properties();
		try
		{
			Properties backing = new Properties();
			// The config file is loaded first and used only as the defaults layer, so any key in
			// the user file wins. If this file is missing, the catch below leaves _properties as
			// the empty instance from above, and the user file is not read at all.
			backing.load(new FileReader(ORIG_DOMAINS_TXT));
			_properties = new Properties(backing);
			// If only the user file is missing, _properties keeps the config defaults with no
			// entries of its own.
			_properties.load(new FileReader(DOMAINS_TXT));
		}
		catch(FileNotFoundException fnfe)
		{
			/*
			 * Intentionally blank
			 */
		}
		catch(IOException e)
		{
			Debug.log.out("HostnameFilterWizardPage: while trying to load properties - ", e);
		}
		
		// Runs on every path, so the preferences load from whatever was read, which may be
		// nothing.
		_preferences.load(_properties);
	}

	/**
	 * @return <code>true</code> if a preferred hostname still has to be chosen
	 */
	public boolean needsPreferredHostname()
	{
		return _preferences.needsPreferredHostname();
	}

	/**
	 * Creates and initializes this page's controls
	 *
	 */
	@Override
	public void createControl(Composite parent) {
		setTitle(TextFactory.getText("HostnameFilterWizardPage.title"));
		setDescription(TextFactory.getText("HostnameFilterWizardPage.description"));
		// Wraps the page in its own composite so the one-column grid layout does not change the
		// wizard's container.
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new GridLayout(1, true));

		Text explanatory = new Text(parent, SWT.WRAP | SWT.READ_ONLY);
		explanatory.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		explanatory.setText(TextFactory.getText("HostnameFilterWizardPage.explanation"));
		
		_selector.createControl(parent);
		_selector.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		_selector.addListener(new Listener(){
			@Override public void handleEvent(Event event){
				// The page can finish only while at least one hostname is selected.
				setPageComplete(!_selector.getSelection().isEmpty());
			}
		});
		setControl(parent);
	}

	public void apply() {
		// Hosts the user left unselected become the filtered hostnames.
		_testcase.setFilteredHostnames(_selector.getInverseSelection());
		_preferences.store(_properties);
		try
		{
			// Properties.store writes only the user's own entries, not the inherited config
			// defaults, so the user file holds just the overrides.
			_properties.store(new FileWriter(DOMAINS_TXT), "");
		}
		catch(IOException e)
		{
			Debug.log.out("HostnameFilterWizardPage: ");
		}
	}
	
	public void setPrimaryHostname(String hostname)
	{
		_preferences.setPrimaryHostname(hostname);
		// Refreshes the selector so it shows the new primary hostname.
		refresh();
	}

	public HostnamePreferences getPreferences()
	{
		return _preferences;
	}
	
	public void refresh()
	{
		_selector.refresh();
	}
	
	public boolean hasMeaningfulChoices()
	{
		 // Example: one selected host and no excluded hosts gives false, because there is nothing
		 // to choose; two selected hosts, or one selected and one excluded, gives true.
		 return _selector.getSelection().size() > 1 || 
			_selector.getInverseSelection().size() > 0;
	}

	/**
	 * The per-user file that apply() writes; ORIG_DOMAINS_TXT is only read, as the defaults.
	 */
	private static final File DOMAINS_TXT = new File(SystemProperties.getPreferencesFileLocation(), "domains.txt");
	private static final File ORIG_DOMAINS_TXT = new File(SystemProperties.getConfigFile("domains.txt"));
}
