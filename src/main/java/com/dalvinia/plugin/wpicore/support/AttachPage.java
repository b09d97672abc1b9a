/*
 * Lets the user pick what the SupportWizard attaches: a logs checkbox, a system-info checkbox, and
 * one radio choice among none, an HTTP testcase, a browser testcase, a loadtest result, a
 * repository or a file picked from disk. createControl builds a three-column grid, then initFields
 * fills the combos from the repositories RepositoryManager lists and keeps, for each combo entry,
 * a name and repository pair at the same index in a parallel list. widgetSelected leaves only the
 * clicked radio's combo or file controls enabled. When the page is hidden, saveFields writes the
 * choice into the wizard's fields, and getNextPage returns the wizard's sending page.
 */
package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.collections.ObservableList;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The page listens to every radio button and to the browse button itself, so widgetSelected tells
 * them apart by comparing the event source.
 */
public class AttachPage extends WizardPage implements SelectionListener {

    private static final String NAME = "AttachPage";
    private Button _logs;
    private Button _sysinfo;
    private Button _tc; // testcase
    private Button _rbtc; // browser testcase
    private Button _lt; // loadtest
    private Button _repo; // repository
    private Button _file;
    private Button _selectFile;
    private CCombo _rb_testcases; // browser testcases
    private CCombo _testcases;
    private CCombo _loadtest;
    private CCombo _repository;
    /**
     * Entry i here stands for item i of _testcases, because initFields adds to both in the same
     * loop; saveFields depends on this to turn a combo index back into a testcase.
     */
    private ArrayList<TCSelection> _tcList = new ArrayList<TCSelection>();
    private ArrayList<RBTCSelection> _rbtcList = new ArrayList<RBTCSelection>();
    /**
     * Raw list holding LTSelection objects, so saveFields casts what it reads.
     */
    private ArrayList _ltList = new ArrayList();
    private ValidatedText _text;
    /**
     * Set only when the file dialog returns a non-empty path; until then it is null, and
     * saveFields passes that null on as the wizard's file.
     */
    private File _attachFile;
    /**
     * Pixel margin that indents the explanation labels under the loadtest, repository and file
     * rows.
     */
    private int inset = 18;
    private Button _none;

	public AttachPage() {
        super(NAME);
        setTitle(TextFactory.getText("AttachPage.mytitle"));
        String description = TextFactory.getText("AttachPage.description");
        setDescription(description);
        // The page stays incomplete until setVisible first shows it, which keeps JFace from
        // treating the page as finished before the user has seen it.
        setPageComplete(false);
        setMessage(TextFactory.getText("AttachPage.message"));
	}
	
	@Override
	public void createControl(Composite parent) {
        // The page must belong to a SupportWizard; the casts here and in the other methods would
        // throw ClassCastException otherwise.
        SupportWizard wiz = (SupportWizard) getWizard();
		FormToolkit toolkit = wiz.getFormToolkit();
		toolkit.setBackground(parent.getBackground());
		Form form = toolkit.createForm(parent);
		form.setText(TextFactory.getText("AttachPage.formtext"));
		setControl(form);
		Composite body = form.getBody();
		// Three columns: a radio takes one cell and its combo spans two, the file row uses one
		// cell each for radio, text and browse button, and spacers and labels span all three.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.verticalSpacing = 5;
		body.setLayout(layout);
		
		Composite attachments = toolkit.createComposite(body);
		RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		rl.fill = false; // use only as much space as required
		attachments.setLayout(rl);
		attachments.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		
		_logs = new Button(attachments, SWT.CHECK);
		_logs.setText(TextFactory.getText("AttachPage.logs"));
		_logs.setSelection(true);
		_sysinfo = new Button(attachments, SWT.CHECK);
		_sysinfo.setText(TextFactory.getText("AttachPage.sysinfo"));
		// The initial state comes from the wizard, and the box can only be changed on Windows, but
		// saveFields reads its selection either way.
		_sysinfo.setSelection(wiz._msinfo);
		_sysinfo.setEnabled(SystemFactory.getInstance().getSystem().isWindows());
		
		Spacer spacer = new Spacer(body, 10, 5);
		spacer.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		Label select = new Label(body, SWT.NONE);
		select.setText(TextFactory.getText("AttachPage.select"));
		select.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		
		// none
        _none = new Button(body, SWT.RADIO);
        _none.setText(TextFactory.getText("AttachPage.none"));
        _none.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 3, 1));
        // None is the default; initFields clears it again when the wizard already holds a testcase
        // or browser testcase found in the lists.
        _none.setSelection(true);
        _none.addSelectionListener(this);
		
		Spacer spacer2 = new Spacer(body, 10, 5);
		spacer2.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		_tc = new Button(body, SWT.RADIO);
		_tc.setText(TextFactory.getText("Testcase:"));
		_tc.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_tc.addSelectionListener(this);
		_testcases = new CCombo(body, SWT.READ_ONLY | SWT.BORDER);
		_testcases.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		
        Spacer spacer2a = new Spacer(body, 10, 5);
        spacer2a.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        _rbtc = new Button(body, SWT.RADIO);
        _rbtc.setText(TextFactory.getText("Browser_Testcase:"));
        _rbtc.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _rbtc.addSelectionListener(this);
        _rb_testcases = new CCombo(body, SWT.READ_ONLY | SWT.BORDER);
        _rb_testcases.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		
        Spacer spacer3 = new Spacer(body, 10, 5);
        spacer3.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        _lt = new Button(body, SWT.RADIO);
        _lt.setText(TextFactory.getText("AttachPage.loadtest"));
        _lt.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _lt.addSelectionListener(this);
        _loadtest = new CCombo(body, SWT.READ_ONLY | SWT.BORDER);
        _loadtest.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        // Nested one-column composite spanning all three columns, so the explanation text sits on
        // its own row, indented by inset pixels.
        Composite ltLabelComp = new Composite(body, SWT.NONE);
        GridLayout ltLayout = new GridLayout(1, false);
        ltLayout.marginWidth = inset;
        ltLayout.marginHeight = 0;
        ltLayout.verticalSpacing = 0;
        ltLabelComp.setLayout(ltLayout);
        ltLabelComp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        Label ltLabel = new Label(ltLabelComp, SWT.NONE);
        ltLabel.setText(TextFactory.getText("AttachPage.loadtest_additional"));
        
        Spacer spacer4 = new Spacer(body, 10, 5);
        spacer4.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        _repo = new Button(body, SWT.RADIO);
        _repo.setText(TextFactory.getText("AttachPage.repo"));
        _repo.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _repo.addSelectionListener(this);
        _repository = new CCombo(body, SWT.READ_ONLY | SWT.BORDER);
        _repository.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        Composite repoLabelComp = new Composite(body, SWT.NONE);
        GridLayout repoLayout = new GridLayout(1, false);
        repoLayout.marginWidth = inset;
        repoLayout.marginHeight = 0;
        repoLayout.verticalSpacing = 0;
        repoLabelComp.setLayout(repoLayout);
        repoLabelComp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        Label repoLabel = new Label(repoLabelComp, SWT.NONE);
        repoLabel.setText(TextFactory.getText("AttachPage.repo_additional"));
        repoLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        
        Spacer spacer5 = new Spacer(body, 10, 5);
        spacer5.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        _file = new Button(body, SWT.RADIO);
        _file.setText(TextFactory.getText("File:"));
        _file.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _file.addSelectionListener(this);
        // Shows only the file name; the full path is kept in _attachFile.
        _text = new ValidatedText(body, SWT.READ_ONLY | SWT.BORDER);
        _text.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        _selectFile = new Button(body, SWT.PUSH);
        _selectFile.setText(TextFactory.getText("..."));
        _selectFile.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _selectFile.addSelectionListener(this);
        Composite fileLabelComp = new Composite(body, SWT.NONE);
        GridLayout fileLayout = new GridLayout(1, false);
        fileLayout.marginWidth = inset;
        fileLayout.marginHeight = 0;
        fileLayout.verticalSpacing = 0;
        fileLabelComp.setLayout(fileLayout);
        fileLabelComp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        Label fileLabel = new Label(fileLabelComp, SWT.NONE);
        fileLabel.setText(TextFactory.getText("AttachPage.file_additional"));
        fileLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        
        // Runs after every widget exists, because it fills the combos and sets the enabled and
        // selected state of the radios and file controls.
        initFields();
	}
	
	@Override
    public void setVisible(boolean visible) {
	    super.setVisible(visible);
	    // Showing the page marks it complete, so the user may go on with any choice, including
	    // none.
	    if (visible) {
	        setPageComplete(true);
	    }
	    else {
	        // Each time the page is hidden, going forward or back, the current choice is copied
	        // into the wizard.
	        saveFields();
	    }
	}
	
	@Override
	public IWizardPage getNextPage() {
	    return ((SupportWizard) getWizard())._sendingPage;
	}
	
	private void initFields() {
		ObservableList repoList = RepositoryManager.getInstance().getRepositoryList();
		if (null != repoList && !repoList.isEmpty()) {
			// The list's monitor is held for the whole iteration.
			synchronized (repoList) {
				Iterator repoIter = repoList.iterator();
				while (repoIter.hasNext()) {
					Repository repo = (Repository) repoIter.next();
					String repoName = repo.getFilePath();
                    // Repositories of this type are left out of the repository combo, though their
                    // testcases and results are still listed below.
                    if (!(repo instanceof ExtendedWptRepository)) {
                        _repository.add(repoName);
                    }
                    String shortName = repo.getShortName();
					HTTPTestCase[] testlist = repo.getTestcaseList().toArray(new HTTPTestCase[0]);
					for (int i = 0; i < testlist.length; i++) {
						// Item text is the name plus the short repository name, for example "Login
						// (demo)", while the TCSelection keeps the name and the repository's file
						// path for a later lookup.
						_testcases.add(testlist[i].getName() + " (" + shortName + ")");
						_tcList.add(new TCSelection(testlist[i].getName(), repoName));
					}
					
                    BrowserTestcase[] rb_testlist = repo.getBrowserTestcaseList().toArray(new BrowserTestcase[0]);
                    for (int i = 0; i < rb_testlist.length; i++) {
                        _rb_testcases.add(rb_testlist[i].getName() + " (" + shortName + ")");
                        _rbtcList.add(new RBTCSelection(rb_testlist[i].getName(), repoName));
                    }
                    
					LoadtestResult[] ltlist = repo.getTestResultList().toArray(new LoadtestResult[0]);
					for (int i = 0; i < ltlist.length; i++) {
						_loadtest.add(ltlist[i].getName() + " (" + shortName + ")");
						_ltList.add(new LTSelection(ltlist[i].getName(), repoName));
					}
				}
			}
		}
		
		// disable the combos until the user selects the item
		_testcases.setEnabled(false);
        _rb_testcases.setEnabled(false);
		_loadtest.setEnabled(false);
		_repository.setEnabled(false);
		
		// default to the testcase run, if it exists
		if (null != (((SupportWizard) getWizard())._testcase)) {
			int index = -1;
			for (int i = 0; i < _tcList.size(); i++) {
				TCSelection selection = _tcList.get(i);
				// Compares by reference, so the preset is found only when the fresh lookup in
				// TCSelection returns the very instance the wizard holds.
				if (selection.getTestCase() == (((SupportWizard) getWizard())._testcase)) {
					index = i;
					break;
				}
			}
			if (index >= 0) {
				_testcases.select(index);
				_testcases.setEnabled(true);
				// Setting a radio in code does not clear the other radios of the group, so None is
				// cleared by hand.
				_none.setSelection(false);
				_tc.setSelection(true);
			}
		}
		
		// select the first item if one wasn't initialized from above
		if (_testcases.getItemCount() > 0 && _testcases.getSelectionIndex() == -1) {
			_testcases.select(0);
		}
		
        // default to the browser testcase run, if it exists
        if (null != (((SupportWizard) getWizard())._rb_testcase)) {
            int index = -1;
            for (int i = 0; i < _rbtcList.size(); i++) {
                RBTCSelection selection = _rbtcList.get(i);
                // Same reference match as for HTTP testcases, against the wizard's browser
                // testcase.
                if (selection.getTestCase() == (((SupportWizard) getWizard())._rb_testcase)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                _rb_testcases.select(index);
                _rb_testcases.setEnabled(true);
                _none.setSelection(false);
                _rbtc.setSelection(true);
            }
        }
        
        // select the first item if one wasn't initialized from above
        if (_rb_testcases.getItemCount() > 0 && _rb_testcases.getSelectionIndex() == -1) {
            _rb_testcases.select(0);
        }
		
		// select the first item by default
        if (_loadtest.getItemCount() > 0) {
            _loadtest.select(0);
        }
		
        // enable the repo button if there are items in the combo
        _repo.setEnabled(_repository.getItemCount() > 0);
        
        // select the first item by default
        if (_repository.getItemCount() > 0) {
            _repository.select(0);
        }
        
        // set the file UI
        setFileSelection(false);
        
	}
	
	private void saveFields() {
	    SupportWizard wiz = (SupportWizard) getWizard();
        // The checkbox values are copied whichever radio is selected.
        wiz._includeLogs = _logs.getSelection();
        wiz._msinfo = _sysinfo.getSelection();
        boolean error = false;
        // Radios are checked in this order; when None is selected no branch runs, and the wizard's
        // attachment fields keep whatever values they had before.
        if (_tc.getSelection()) {
            int idx = getComboIndex(_testcases);
            if (idx >= 0) {
                TCSelection sel = _tcList.get(idx);
                wiz._testcase = sel.getTestCase();
                wiz._rb_testcase = null;
                wiz._results = null;
                wiz._repository = sel.getRepository();
                wiz._file = null;
            }
            else {
                // Raised when the combo has no usable selection, for example when it holds no
                // items.
                error = true;
            }
        }
        else if (_rbtc.getSelection()) {
            int idx = getComboIndex(_rb_testcases);
            if (idx >= 0) {
                RBTCSelection sel = _rbtcList.get(idx);
                wiz._rb_testcase = sel.getTestCase();
                wiz._testcase = null;
                wiz._results = null;
                wiz._repository = sel.getRepository();
                wiz._file = null;
            }
            else {
                error = true;
            }
        }
        else if (_lt.getSelection()) {
            int idx = getComboIndex(_loadtest);
            if (idx >= 0) {
                // The raw list needs a cast back to LTSelection.
                LTSelection sel = (LTSelection) _ltList.get(idx);
                wiz._results = sel.getTest();
                wiz._testcase = null;
                wiz._rb_testcase = null;
                wiz._repository = sel.getRepository();
                wiz._file = null;
            }
            else {
                error = true;
            }
        }
        else if (_repo.getSelection()) {
            int idx = getComboIndex(_repository);
            if (idx >= 0) {
                // The repository combo holds file paths, so the item text is the key for the
                // lookup; a null result counts as an error.
                String repoName = _repository.getItem(idx);
                Repository repo = RepositoryManager.getInstance().getRepository(repoName);
                if (repo != null) {
                    wiz._repository = repo;
                    wiz._results = null;
                    wiz._testcase = null;
                    wiz._rb_testcase = null;
                    wiz._file = null;
                }
                else {
                    error = true;
                }
            }
            else {
                error = true;
            }
        }
        
        else if (_file.getSelection()) {
            // The file may still be null if no file was chosen in the dialog.
            wiz._file = _attachFile;
            wiz._results = null;
            wiz._testcase = null;
            wiz._rb_testcase = null;
            wiz._repository = null;
        }
        
        // On any error the attempt is marked unsuccessful and every attachment field is cleared,
        // so no stale choice is sent.
        if (error) {
            wiz._success = false;
            wiz._results = null;
            wiz._testcase = null;
            wiz._rb_testcase = null;
            wiz._repository = null;
            wiz._file = null;
        }
	}
	
    /**
     * Returns the selection only when it lies in 0..count-1, else -1; an empty combo gives -1, and
     * a three-item combo with item 1 selected gives 1.
     */
    private int getComboIndex(CCombo combo) {
        int idx = combo.getSelectionIndex();
        if (combo.getItemCount() > 0 && idx >= 0 && idx < combo.getItemCount()) {
            return idx;
        }
        return -1;
    }

    /**
     * Called before enabling the clicked radio's controls, so only one input group is active at a
     * time.
     */
    private void disableAll() {
        _loadtest.setEnabled(false);
        _repository.setEnabled(false);
        _testcases.setEnabled(false);
        _rb_testcases.setEnabled(false);
        setFileSelection(false);
    }
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Clicking None only runs this, which leaves every combo and the file controls disabled.
		disableAll();
        if (e.getSource() == _tc) {
            _testcases.setEnabled(true);
        }
        else if (e.getSource() == _rbtc) {
            _rb_testcases.setEnabled(true);
        }
		else if (e.getSource() == _lt) {
			_loadtest.setEnabled(true);
		}
		else if (e.getSource() == _repo) {
			_repository.setEnabled(true);
		}
		else if (e.getSource() == _file) {
			setFileSelection(true);
		}
		else if (e.getSource() == _selectFile) {
		    // disableAll has just disabled the browse button and text, so they are re-enabled; the
		    // button can only be pressed after the File radio turned them on.
		    setFileSelection(true);
		    FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
	        dialog.setText(TextFactory.getText("AttachPage.dialog"));
	        String[] filterExtensions = new String[]{"*.*"};
	        dialog.setFilterExtensions(filterExtensions);
	        // open returns null on cancel, and the earlier file, if any, is kept.
	        String selectedFile = dialog.open();
	        if (selectedFile != null && !selectedFile.equals("")) {
	            _attachFile = new File(selectedFile);
	            _text.setText(_attachFile.getName());
	        }
		}
	}
	
	/**
	 * The browse button and the file name text are always enabled or disabled together.
	 */
	private void setFileSelection(boolean enabled) {
        _selectFile.setEnabled(enabled);
        _text.setEnabled(enabled);
	}
	
	/**
	 * Keeps names instead of objects and resolves them through RepositoryManager on every call, so
	 * the repository must still be registered under that path when the getters run.
	 */
	private class TCSelection {
		private String _testcase;
		private String _repository;
		
		public TCSelection(String tc, String repo) {
			_testcase = tc;
			_repository = repo;
		}
		
		public HTTPTestCase getTestCase() {
			// If getRepository returns null, the chained call throws NullPointerException.
			return (RepositoryManager.getInstance().getRepository(_repository).getTestCase(_testcase));
		}
		
		public Repository getRepository() {
			return (RepositoryManager.getInstance().getRepository(_repository));
		}
	}
	
    private class RBTCSelection {
        private String _testcase_name;
        private String _repository;
        
        public RBTCSelection(String name, String repo) {
            _testcase_name = name;
            _repository = repo;
        }
        
        public BrowserTestcase getTestCase() {
            // Same lazy lookup as TCSelection, using the browser testcase name.
            return (RepositoryManager.getInstance().getRepository(_repository).getBrowserTestcase(_testcase_name));
        }
        
        public Repository getRepository() {
            return (RepositoryManager.getInstance().getRepository(_repository));
        }
    }
	
	private class LTSelection {
		private String _name;
		private String _repository;
		
		public LTSelection(String name, String repo) {
			_name = name;
			_repository = repo;
		}
		
		public LoadtestResult getTest() {
			// Looks up the loadtest result by name in the repository registered under the stored
			// path.
			return (RepositoryManager.getInstance().getRepository(_repository).getTestResult(_name));
		}
		
		public Repository getRepository() {
			return (RepositoryManager.getInstance().getRepository(_repository));
		}
	}
}
