/*
 * Builds an Eclipse preference page for client certificates: a recording section picks a default
 * keystore file and password, and a replay section picks a playback style and, for the per-user
 * style, a workspace dataset with certificate and password columns. All values are read from and
 * written back to the ClientCertificateManager singleton. createContents builds the widgets, then
 * calls initializeDatasets, loadRecordingProperties and loadPlaybackProperties in that order,
 * because the playback step reads the dataset list the first step fills. The buttons, radio
 * buttons and replay combos all report to widgetSelected, which dispatches on the event source.
 * performOk saves through saveProperties only after validateData passes.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.net.ssl.CertificateLoadException;
import com.webperfcenter.net.ssl.ClientCertificateManager;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * The page is its own SelectionListener, so a single handler serves every widget that registers
 * it.
 */
public class ClientCertificatePreferencePage extends PreferencePage 
	implements IWorkbenchPreferencePage,SelectionListener {
	
	/**
	 * Root composite; its shell parents every dialog this page opens.
	 */
	private Composite _body;
	/**
	 * Recording certificate filenames; after loadRecordingProperties, item 0 is always
	 * ClientCertificateManager.NONE.
	 */
	private CCombo _certs;
	/**
	 * Item 0 is NONE and item i+1 shows _workspaceDatasets.get(i); getSelectedSet and
	 * loadPlaybackProperties rely on this one-place offset.
	 */
	private CCombo _dataset;
	/**
	 * Field names of the selected dataset, offered as the certificate column, with NONE at index
	 * 0.
	 */
	private CCombo _uniqueCert;
	/**
	 * Despite its name this combo lists dataset field names for the password column, not a
	 * password itself.
	 */
	private CCombo _password;
	private Button _importButton;
	private Button _deleteButton;
	private Button _testButton;
	private Button _testAll;
	private Button _noCC;
	private Button _recCC;
	private Button _uniqueCC;
	/**
	 * Password typed for the recording certificate; it is used by the test button and saved as the
	 * default password.
	 */
	private Text _pwd;
	/**
	 * Parallel to _params in the same order; both are only appended to, in initializeDatasets.
	 */
	private ArrayList<DataElement> _workspaceDatasets; 
	/**
	 * Plain DataSet list swapped into the manager while the test-all button runs.
	 */
	private List<DataSet> _params;

	
	/**
	 * Read once when the class loads; it only gates debug logging in the handlers.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("ClientCertificatePreferencePage.progress");

	public ClientCertificatePreferencePage(){
		super();

		setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png")); //$NON-NLS-1$
		// With Defaults and Apply hidden, performOk is the only path that saves.
		noDefaultAndApplyButton();
		_workspaceDatasets = new ArrayList<ClientCertificatePreferencePage.DataElement>();
		_params = new ArrayList<DataSet>();
	}

	protected Control createContents(Composite parent) {
		_body = new Composite(parent,SWT.NONE);
		_body.setLayoutData(new GridData(GridData.FILL_BOTH));
		_body.setLayout(new GridLayout(1,false));
		_body.setData(this);
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(_body,"com.dalvinia.analyzer.help.client_cert_help");
		
		Label label = new Label(_body,SWT.NONE);
		label.setText(TextFactory.getText("http_browser_only_feature"));
		label.setLayoutData(new GridData(GridData.FILL,GridData.BEGINNING,true,false));
		
		// Setup the top group (recording properties)
		Group top_half = new Group(_body,SWT.NONE);
		top_half.setLayout(new GridLayout(2,false));
		top_half.setText(TextFactory.getText("Recording")); //$NON-NLS-1$
		top_half.setLayoutData(new GridData(GridData.FILL,GridData.BEGINNING,true,false));

		// Setup the left hand side of the top half
		Composite left_side = new Composite(top_half, SWT.NONE);
		left_side.setLayoutData(new GridData(GridData.FILL,GridData.BEGINNING,true,false,1,1));
		left_side.setLayout(new GridLayout(2,false)); 
		
		Label certLabel = new Label(left_side,SWT.NONE);
		certLabel.setText(TextFactory.getText("ClientCertificatePreference.cert")); //$NON-NLS-1$
		certLabel.setLayoutData(new GridData(GridData.END,GridData.CENTER,false,false,1,1));
		
		_certs = new CCombo(left_side,SWT.BORDER);
		_certs.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,1,1));
		// Read-only, so the user can pick only filenames the manager listed.
		_certs.setEditable(false);
		Label pwdLabel1 = new Label(left_side,SWT.NONE);
		pwdLabel1.setText(TextFactory.getText("Password")); //$NON-NLS-1$
		pwdLabel1.setLayoutData(new GridData(GridData.END,GridData.CENTER,false,false,1,1));

		_pwd = new Text(left_side,SWT.BORDER);
		_pwd.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,1,1));
		// Setup the right hand side of the first group (recording panel)
		Composite button_column = new Composite(top_half,SWT.NONE);
		button_column.setLayoutData(new GridData(GridData.END,GridData.CENTER,false,false,1,1));
		RowLayout button_layout = new RowLayout(SWT.VERTICAL);
		// fill makes the column's buttons share one width.
		button_layout.fill = true;
		button_column.setLayout(button_layout);
		
		_importButton = new Button(button_column,SWT.PUSH);
		_importButton.setText(TextFactory.getText("Import...")); //$NON-NLS-1$
		_importButton.addSelectionListener(this);
		
		_deleteButton = new Button(button_column,SWT.PUSH);
		_deleteButton.setText(TextFactory.getText("Delete")); //$NON-NLS-1$
		_deleteButton.addSelectionListener(this);
		
		_testButton = new Button(button_column,SWT.PUSH);
		_testButton.setText(TextFactory.getText("ClientCertificatePreference.button_test")); //$NON-NLS-1$
		_testButton.addSelectionListener(this);

		top_half.layout();

		// Setup the playback area (bottom group)
		Group _playbackArea = new Group(_body,SWT.NONE);
		_playbackArea.setLayout(new GridLayout(1,false));
		_playbackArea.setText(TextFactory.getText("Replay")); //$NON-NLS-1$
		_playbackArea.setLayoutData(new GridData(GridData.FILL,GridData.BEGINNING,true,false));
		
		Composite radioButtons = new Composite(_playbackArea, SWT.NONE);
		radioButtons.setLayout(new RowLayout(SWT.VERTICAL));
		radioButtons.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		_noCC = new Button(radioButtons,SWT.RADIO);
		_noCC.setText(TextFactory.getText("ClientCertificatePreference.no_cert")); //$NON-NLS-1$
		_noCC.addSelectionListener(this);
		
		_recCC = new Button(radioButtons,SWT.RADIO);
		_recCC.setText(TextFactory.getText("ClientCertificatePreference.rec_cert")); //$NON-NLS-1$
		_recCC.addSelectionListener(this);
		
		_uniqueCC = new Button(radioButtons,SWT.RADIO);
		_uniqueCC.setText(TextFactory.getText("ClientCertificatePreference.unique_cert")); //$NON-NLS-1$
		_uniqueCC.addSelectionListener(this);
		
		Composite uniqueArea = new Composite(_playbackArea, SWT.NONE);
		uniqueArea.setLayout(new GridLayout(2,false));
		uniqueArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label datasetLabel = new Label(uniqueArea,SWT.NONE);
		datasetLabel.setText(TextFactory.getText("Dataset"));
		datasetLabel.setLayoutData(new GridData(GridData.END,GridData.CENTER,false,false,1,1));
		
		//
        //  Add the Dataset drop-down
		//
		_dataset = new CCombo(uniqueArea,SWT.BORDER);
		_dataset.setLayoutData(new GridData(GridData.BEGINNING,GridData.CENTER,false,false,1,1));
		_dataset.addSelectionListener(this);
		
		
		Label ccLabel = new Label(uniqueArea,SWT.NONE);
		ccLabel.setText(TextFactory.getText("ClientCertificatePreference.cert"));
		ccLabel.setLayoutData(new GridData(GridData.END,GridData.CENTER,false,false,1,1));
		
		_uniqueCert = new CCombo(uniqueArea,SWT.BORDER);
		_uniqueCert.setLayoutData(new GridData(GridData.BEGINNING,GridData.CENTER,false,false,1,1));
		_uniqueCert.addSelectionListener(this);
		
		
		Label pwdLabel = new Label(uniqueArea,SWT.NONE);
		pwdLabel.setText(TextFactory.getText("Password"));
		pwdLabel.setLayoutData(new GridData(GridData.END,GridData.CENTER,false,false,1,1));
		
		_password = new CCombo(uniqueArea,SWT.BORDER);
		_password.setLayoutData(new GridData(GridData.BEGINNING,GridData.CENTER,false,false,1,1));
		_password.addSelectionListener(this);
		
	    _testAll = new Button(_playbackArea,SWT.PUSH);
		_testAll.setLayoutData(new GridData(GridData.CENTER,GridData.CENTER,false,false,1,1));
		_testAll.setText(TextFactory.getText("ClientCertificatePreference.button_testall")); //$NON-NLS-1$
		_testAll.addSelectionListener(this);
	
		// The replay combos start disabled; loadPlaybackProperties enables them again when the
		// saved style is 2.
		enableUniqueCombos(false);
		// Must run before loadPlaybackProperties, which fills and validates the dataset combo from
		// _workspaceDatasets.
		initializeDatasets();
		loadRecordingProperties();
		loadPlaybackProperties();
		return _body;
	}
	
	/**
	 * Generate a list of all datasets available in this workspace.  This
	 * will populate the initial list of datasets available and the
	 * list of datasets handed to the certificate manager when testing
	 */
	private void initializeDatasets()
	{
		// The list is raw, so each entry is cast to Repository.
		ObservableList repos = RepositoryManager.getInstance().getRepositoryList();
		for(int i = 0; i < repos.size(); i++){
			Repository r = (Repository)repos.get(i);
			List<DataSet> reposSets = r.getDatasetList();
			for(DataSet ds : reposSets){
				DataElement elem = new DataElement(ds,r);
				// Both lists grow together, so an index into one matches the other.
				_workspaceDatasets.add(elem);
				_params.add(ds);
			}
		}
	}
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {	
		// Each branch below handles one widget; the three radio buttons only switch the
		// unique-certificate combos on or off.
		if(e.getSource() == _uniqueCC){
			if(_uniqueCC.getSelection()){
				enableUniqueCombos(true);
			}
			else{
				enableUniqueCombos(false);
			}
		}
		else if(e.getSource() == _noCC){
			enableUniqueCombos(false);
		}	
		else if(e.getSource() == _recCC){
			enableUniqueCombos(false);
		}
		else if(e.getSource() == _deleteButton){
			int index = _certs.getSelectionIndex();
			if(index == 0){
				// Index 0 is the "None" entry; there is nothing to delete
				return;
			}
			// The list is rebuilt only when the manager reports a deletion; the rebuild reselects
			// the saved default or falls back to NONE.
			if(ClientCertificateManager.getInstance().deleteCertificate(_certs.getItem(index))){
				loadRecordingProperties();
			}
		}
		else if(e.getSource() == _testButton){
			try{
				// Checks the selected file with the typed password; both catch blocks show the
				// same error dialog and log only when debugging is on.
				ClientCertificateManager.getInstance().testCertificate(_certs.getItem(_certs.getSelectionIndex()),_pwd.getText());
				MessageDialog.openInformation(_body.getShell(),TextFactory.getText("Information"),TextFactory.getText("ClientCertificatePreference.certificate_success1")); //$NON-NLS-1$
			}
			catch(CertificateLoadException e1){
				MessageDialog.openInformation(_body.getShell(),TextFactory.getText("Information"),TextFactory.getText("ClientCertificatePreference.certificate_error")); //$NON-NLS-1$
				if(_debug_progress){
					Debug.log.out("ClientCertificatePreferencePage.widgetSelected() - Unable to load client certificate.", e1);
				}
			}
			catch(Exception e3){
				MessageDialog.openInformation(_body.getShell(),TextFactory.getText("Information"),TextFactory.getText("ClientCertificatePreference.certificate_error")); //$NON-NLS-1$
				if(_debug_progress){
					Debug.log.out("ClientCertificatePreferencePage.widgetSelected() - Unable to load client certificate.", e3);
				}
			}
		}
		else if(e.getSource() == _dataset){
			DataSet selected = getSelectedSet();
			// Choosing NONE leaves the column combos holding whatever they showed before.
			if(selected != null && !selected.getName().equals(ClientCertificateManager.NONE)){
				//If we have a valid selection, fill in the columns
				// otherwise leave the columns blank
				fillColumnLists();
			}
		}
		else if(e.getSource() == _testAll){
			ClientCertificateManager ccm = ClientCertificateManager.getInstance();
			// The workspace datasets temporarily replace the manager's own list so the test can
			// look up the chosen dataset.
			List<DataSet> oldParams = ccm.getDatasets();
			ccm.setDatasets(_params);
			try{
				// A null dataset from getSelectedSet raises an exception here, which the generic
				// catch turns into the error dialog.
				ccm.testCertificates(getSelectedSet().getName(),_uniqueCert.getItem(_uniqueCert.getSelectionIndex()),
						_password.getItem(_password.getSelectionIndex()));
				MessageDialog.openInformation(_body.getShell(),TextFactory.getText("Information"), TextFactory.getText("ClientCertificatePreference.certificate_success2")); //$NON-NLS-1$
			}
			catch(CertificateLoadException e1){
				MessageDialog.openInformation(_body.getShell(),TextFactory.getText("Information"), TextFactory.getText("ClientCertificatePreference.certificate_error")); //$NON-NLS-1$
				if(_debug_progress){
					Debug.log.out("ClientCertificatePreferencePage.widgetSelected() - Unable to load client certificate.", e1);
				}
			}
			catch(Exception e3){
				MessageDialog.openInformation(_body.getShell(),TextFactory.getText("Information"), TextFactory.getText("ClientCertificatePreference.certificate_error")); //$NON-NLS-1$
				if(_debug_progress){
					Debug.log.out("ClientCertificatePreferencePage.widgetSelected() - Unable to load client certificate.", e3);
				}
			}
			// Both catch blocks absorb their exceptions, so the manager's previous datasets are
			// restored after success or failure.
			ccm.setDatasets(oldParams);
		}
		// import button handling.  Pop up a file dialog and
		// import the certificate files the user selects
		else if(e.getSource() == _importButton){
			// The dialog shows only .p12 and .pfx files; the manager is given the matching
			// filename filter as well.
			String[] extensions = {"*.p12","*.pfx"};
			FileDialog fd = new FileDialog(_body.getShell(),SWT.MULTI);
			fd.setFilterExtensions(extensions);
			fd.open();
			String[] fileNames = fd.getFileNames();
			File[] files = new File[fileNames.length];
		    String filterPath = fd.getFilterPath();
		    // The length check skips the import when the dialog returns no names.
		    if(fileNames.length > 0){
			    for(int i = 0; i < fileNames.length; i++){
		                // Names are joined to the dialog's directory; for example, a filter path
		                // of /certs and a name of a.p12 give /certs/a.p12 where the separator is
		                // "/".
		                files[i] = new File(filterPath + System.getProperty("file.separator") + fileNames[i]);
		            }

			    try{
			    	ClientCertificateManager.getInstance().importCertificates(files, new ClientCertificateFilenameFilter());
			    }
			    catch(Exception ex){
			    	MessageDialog.openError(_body.getShell(),TextFactory.getText("Error"), TextFactory.getText("ClientCertificatePreference.certificate_import_error")); 
					if(_debug_progress){
						Debug.log.out("ClientCertificatePreferencePage.widgetSelected() - Unable to import client certificate.", ex);
					}
					// Returning here skips the success message and the list reload.
					return;
			    }
			    MessageDialog.openInformation(_body.getShell(),TextFactory.getText("Information"),TextFactory.getText("ClientCertificatePreference.certificate_success2")); //$NON-NLS-1$
				loadRecordingProperties();
		    }
		}
	}
	
	/**
	 * Accepts a name only when it ends in .p12 or .pfx; the match is case-sensitive, so "A.P12" is
	 * rejected, and the directory argument is ignored.
	 */
	public class ClientCertificateFilenameFilter implements FilenameFilter
	{
		public boolean accept(File pathname, String name)
		{
			if(name.endsWith(".p12") || name.endsWith(".pfx")){
				return true;
			}
			return false;
		}
	}
	/**
	 * The dataset, certificate-column and password-column combos are always switched on or off
	 * together.
	 */
	private void enableUniqueCombos(boolean enable){
		_dataset.setEnabled(enable);
		_uniqueCert.setEnabled(enable);
		_password.setEnabled(enable);
	}
	/**
	 * Rebuilds the recording certificate list with NONE first, then selects the saved default only
	 * if its file is still listed; otherwise it selects NONE and clears the password.
	 */
	private void loadRecordingProperties(){
		// Get the saved default certificate settings
		ClientCertificateManager ccm = ClientCertificateManager.getInstance();
		String strCert = ccm.getDefaultCertificateName();
		String strPass = ccm.getDefaultCertificatePassword();
		
		// Add the filenames to the certificate drop-down
		_certs.removeAll();
		_certs.add(ClientCertificateManager.NONE);
		
		String[] strDir = ccm.getKeyStoreFilenames(true);
		String strName;
		boolean bFound = false;
		for(int i = 0; i < strDir.length; i++){
			strName = strDir[i];
			// A null default never matches; otherwise the name must match exactly, including case.
			if(strCert != null && strName.compareTo(strCert) == 0){
				bFound = true;
			}
			_certs.add(strName);
		}
	    // Check if our default filename exists within the
	    // list of certificates.  If it does then select it
	    // otherwise set default to none
		if(bFound){
			_certs.select(_certs.indexOf(strCert));
			_pwd.setText(strPass);
		}
		else{
			_certs.select(_certs.indexOf(ClientCertificateManager.NONE));
			_pwd.setText("");
		}
	}
	
	/**
	 * Sets the radio button from the stored style, then rebuilds the dataset list and restores the
	 * saved dataset and columns.
	 */
	private void loadPlaybackProperties(){
		ClientCertificateManager ccm = ClientCertificateManager.getInstance();
		
		// 2 = unique certificate per user, 1 = recording certificate, otherwise none
		int style = ccm.getPlaybackStyle();
		if(style == 2){
			_uniqueCC.setSelection(true);
			enableUniqueCombos(true);
		}
		else if(style == 1){
			_recCC.setSelection(true);
			enableUniqueCombos(false);
		}
		else{
			_noCC.setSelection(true);
			enableUniqueCombos(false);
		}
		
		fillDataSetList();	
		
		String strDataset = ccm.getDatasetName();
		// Validate the saved dataset to confirm it still
		// exists within the workspace.  This may not be the
		// case if the user deletes a repository that contains
		// the file entries specified here.
		if(validateDatasetName(strDataset) == false){
			// Select no dataset from the list.
			_dataset.select(0);
			_uniqueCert.select(0);
			_password.select(0);
			return;
		}
		
		// The loop does not stop at the first match, so with a dataset "users" at indices 2 and 5
		// it ends by selecting item 6.
		for(int i = 0; i < _workspaceDatasets.size(); i++){
			if(_workspaceDatasets.get(i).getDataset().getName().equals(strDataset)){
				_dataset.select(i+1);
			}
		}
		
		// Populate the other two drop downs
		fillColumnLists();
	}
	/**
	 * Add all the dataset names to the dataset
	 * drop-down list.
	 * 
	 */
	private void fillDataSetList(){	
		_dataset.removeAll();
		_dataset.add(ClientCertificateManager.NONE);
		
		// Clear out the other two drop downs.
		_uniqueCert.removeAll();
		_password.removeAll();
		_uniqueCert.add(ClientCertificateManager.NONE);
		_password.add(ClientCertificateManager.NONE);
		
		if(_workspaceDatasets.isEmpty() == false){
			for(int i = 0; i < _workspaceDatasets.size(); i++){
				DataElement elem = _workspaceDatasets.get(i);
			    _dataset.add(elem.toString());
			}
		}
	}
	/**
	 * Matches by dataset name only, ignoring the repository; a null name matches nothing and
	 * returns false.
	 */
	private boolean validateDatasetName(String strDataset){
		if(_workspaceDatasets.isEmpty() == false){
			for(int i = 0; i < _workspaceDatasets.size(); i++){
				DataElement elem = _workspaceDatasets.get(i);
				if(elem.getDataset().getName().equals(strDataset)){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Refills both column combos with the selected dataset's field names after NONE, then
	 * reselects the saved columns or NONE. For fields user, cert and pw with saved column "cert",
	 * the items are NONE, user, cert, pw and index 2 is selected.
	 */
	private void fillColumnLists(){
		ClientCertificateManager ccm = ClientCertificateManager.getInstance();
		DataSet set = getSelectedSet();
		        
		// Clear all the fields;
		_uniqueCert.removeAll();
		_password.removeAll();
		_uniqueCert.add(ClientCertificateManager.NONE);
		_password.add(ClientCertificateManager.NONE);
		String strColumnName = ccm.getDatasetColumn();
		String strPasswordColumn = ccm.getDatasetPasswordColumn();
		
		boolean bPassword = false;
		boolean bColumn = false;
		
		if(set != null)
		{
			String[] names = set.getFieldNames();
			String strField;
			for(int i = 0; i < names.length; i++){
				strField = names[i];
				if(strField.compareTo(strColumnName) == 0){
					bColumn = true;
				}
				if(strField.compareTo(strPasswordColumn) == 0){
					bPassword = true;
				}
				_uniqueCert.add(names[i]);
				_password.add(names[i]);
			}
		}
		// Make the combos recompute their size and redraw
		_uniqueCert.pack();
		_uniqueCert.redraw();

		_password.pack();
		_password.redraw();
		
		// Select the saved columns if present, otherwise "None".
		if(bColumn){
			_uniqueCert.select(_uniqueCert.indexOf(strColumnName));
		}
		else{
			_uniqueCert.select(0);
		}
		
		if(bPassword){
			_password.select(_password.indexOf(strPasswordColumn));
		}
		else{
			_password.select(0);
		}

	}
	
	 /**
	  * Maps the combo selection to the dataset list, for example index 3 to
	  * _workspaceDatasets.get(2); NONE (index 0) or no selection (-1) gives null.
	  */
	 private DataSet getSelectedSet()
	 {
		 int selDataset = _dataset.getSelectionIndex();
			
		 // Index 0 is the "None" entry
		 if(selDataset > 0 && selDataset < _dataset.getItemCount())
		 {
			DataElement elem = _workspaceDatasets.get(selDataset - 1);
			return elem.getDataset(); 
		 }	 
		 else
		 {
		   return null;
		 }
    }
	 
	/**
	 * Returns false without showing any message; the no-certificate style always passes.
	 */
	public boolean validateData(){
		// Validate the playback properties
		// Unique selected?  Confirm that a dataset is selected.
		if(_uniqueCC.getSelection()){
			DataSet selected = getSelectedSet();
			// A dataset that is itself named NONE is treated as no selection.
			if(selected == null || selected.getName().compareTo(ClientCertificateManager.NONE) == 0){
				if(_debug_progress){
					Debug.log.out("ClientCertificatePreferencePage.validateData() - No dataset selected");
				}
				return false;
			}
		}
		// Recording cert selected?  Confirm that a certificate other than "None" is selected.
		else if(_recCC.getSelection() && _certs.getItem(_certs.getSelectionIndex()).compareTo(ClientCertificateManager.NONE) == 0){
			if(_debug_progress){
				Debug.log.out("ClientCertificatePreferencePage.validateData() - no recording dataset");
			}
			return false;
		}
		return true;
	}	
	
	/**
	 * Saves the client certificate settings specified in the property page using
	 * the certificate manager.
	 */
	public void saveProperties(){
		ClientCertificateManager ccm = ClientCertificateManager.getInstance();
		String s = ccm.getDefaultCertificateName();
		String certificate = _certs.getItem(_certs.getSelectionIndex());
        if(s == null){
        	if(ClientCertificateManager.NONE.compareTo(certificate) != 0){
    		    ccm.setDefaultCertificate(certificate);
        	}
        }
        else if (s.compareTo(certificate) != 0){
        	ccm.setDefaultCertificate(certificate);
        }
        // Check property changes on the password field.
        s = _pwd.getText();
        if (s.compareTo(ccm.getDefaultCertificatePassword()) != 0){
        	ccm.setDefaultCertificatePassword(_pwd.getText());
        } 
    	if(_noCC.getSelection()){
    		ccm.setPlaybackStyle(0);
    	}
    	else if(_recCC.getSelection()){
    		ccm.setPlaybackStyle(1);
    	}
    	else{
    		// Style 2 is chosen by elimination; from performOk, validateData has already ensured a
    		// dataset is selected, so getSelectedSet is not null here.
    		ccm.setPlaybackStyle(2);
    		
    		String dataset = getSelectedSet().getName();
    		if(ClientCertificateManager.NONE.compareTo(dataset) != 0){
    			ccm.setDatasetName(dataset);
    		}
    		String uniqueCert = _uniqueCert.getItem(_uniqueCert.getSelectionIndex());
    		// Column combos left at NONE are not written, so the stored column names stay
    		// unchanged.
    		if(ClientCertificateManager.NONE.compareTo(uniqueCert) != 0){
    			ccm.setDatasetColumn(uniqueCert);
    		}
    		String pwd = _password.getItem(_password.getSelectionIndex());
    		if(ClientCertificateManager.NONE.compareTo(pwd) != 0){
    			ccm.setDatasetPasswordColumn(pwd);
    		}
    		
    	}  		
	}
	
	/**
	 * Returning false keeps the page open with the user's edits intact.
	 */
	@Override
	public boolean performOk(){
		// Returns false when validation fails, so an invalid page stays open with its edits intact.
		if(validateData()){
			// Save the new properties
			saveProperties();
			return true;
		}
		return false;
	}
	
	/**
	 * Nothing to do here; the constructor and createContents do all the setup.
	 */
	public void init(IWorkbench workbench) {
	}
	
	/**
	 * Pairs each dataset with the repository it came from so the combo label can name both.
	 */
	private class DataElement{
		private DataSet _dataset;
		private Repository _repository;
		
		public DataElement(DataSet ds, Repository repo){
			_dataset = ds;
			_repository = repo;
		}
		@Override
		public String toString(){
			return _dataset.getName() + " (" + _repository.getShortName() +")";
		}
		
		public DataSet getDataset(){
			return _dataset;
		}
		public Repository getRepository(){
			return _repository;
		}
	}
	
}
