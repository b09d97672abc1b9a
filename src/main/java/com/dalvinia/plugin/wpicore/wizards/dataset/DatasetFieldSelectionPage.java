/*
 * First wizard page, where the user picks a writable repository, then types or picks a data set
 * name and a field name. The three combos are chained by listeners: selecting a repository refills
 * the data set list, and picking a data set from that list refills the field list with its fields.
 * Each selector's factory attaches a listener to the combo before it, so they must be created in
 * this order. Completion is checked on every repository selection and name edit. The wizard reads
 * the choices through the package-level getters.
 */
package com.dalvinia.plugin.wpicore.wizards.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

class DatasetFieldSelectionPage extends WizardPage {

	Combo _repo_selector;
	Combo _dataset_selector;
	Combo _field_selector;

	private static final String PAGE_NAME = "SelectionPage";

	DatasetFieldSelectionPage() {
		super(PAGE_NAME, TextFactory.getText("DatasetFieldSelectionPage."+PAGE_NAME), null);
	}

	private static GridData createLayoutData(boolean right) {
		// Cells fill both directions, and only the combo column (right true) grabs extra
		// horizontal space.
		return new GridData(SWT.FILL, SWT.FILL, right, false);
	}
	
	private static void createLabel( Composite parent, String txt_key) {
		Label lbl = new Label(parent, SWT.LEFT);
		lbl.setLayoutData(createLayoutData(false));
		lbl.setText(TextFactory.getText("DatasetFieldSelectionPage."+txt_key));
	}
	
	@Override
	public void createControl(Composite parent) {
		setMessage(TextFactory.getText("DatasetFieldSelectionPage.message"));
		setDescription(TextFactory.getText("DatasetFieldSelectionPage.description"));

		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new GridLayout(2, false));

		createLabel(parent, "repository");
		_repo_selector = createRepositorySelector(parent);
		
		createLabel(parent, "dataset");
		_dataset_selector = createDatasetSelector(parent);
		
		createLabel(parent, "field");
		_field_selector = createFieldSelector(parent);

		setControl(parent);

		// Setup a default
		selectDefaultOptions();
		
		// Page completion
		SelectionValidator validator = new SelectionValidator();
		_repo_selector.addSelectionListener(validator);
		_dataset_selector.addModifyListener(validator);
		_field_selector.addModifyListener(validator);
	}

	private void selectDefaultOptions() {
		// With no writable repository, nothing is selected and the data set list stays empty.
		if( _repo_selector.getItemCount() <= 0 ) {
			return;
		}
		_repo_selector.select(0);
		// Combo.select does not fire a Selection event, so it is sent by hand to run the listener
		// that fills the data set list.
		_repo_selector.notifyListeners(SWT.Selection, null);
	}
	
	void validateOptions() {
		// A selection index of -1 means no repository is chosen; both names must also be
		// non-empty.
		setPageComplete(_repo_selector.getSelectionIndex() >= 0 && getSelectedDataSetName().length() > 0 && getSelectedFieldName().length() > 0);
	}
	
	/**
	 * One object serves both kinds of event: the read-only repository combo sends selections, and
	 * the two editable combos send text modifications, which also catch typing.
	 */
	private class SelectionValidator extends SelectionAdapter implements ModifyListener {
	    public void widgetSelected(SelectionEvent evt) {
	    	validateOptions();
	    }
	    public void modifyText(ModifyEvent evt) {
	    	validateOptions();
		}
	}
	
	private static Combo createRepositorySelector(Composite parent) {
		Combo rs = new Combo(parent, SWT.DROP_DOWN|SWT.READ_ONLY);
		rs.setLayoutData(createLayoutData(true));
		Collection repos = RepositoryManager.getInstance().getRepositoryList();
		Iterator i = repos.iterator();
		while( i.hasNext() ) {
			WptRepository repo = (WptRepository)i.next();
			// Only write-enabled repositories are offered, and the file path shown is also the key
			// getSelectedRepository looks up.
			if( repo.isWriteEnabled() ) {
				rs.add(repo.getFilePath());
			}
		}
		return rs;
	}
	
	Repository getSelectedRepository() {
		return RepositoryManager.getInstance().getRepository(_repo_selector.getText());
	}
	
	DataSet getSelectedDataSet() {
		// Returns null when the typed name matches no data set in the selected repository; the
		// wizard then creates a new one.
		return getSelectedRepository().getDataset(getSelectedDataSetName());
	}
	
	String getSelectedDataSetName() {
		return _dataset_selector.getText();
	}
	
	String getSelectedFieldName() {
		return _field_selector.getText();
	}

	private Combo createDatasetSelector(Composite parent) {
		final Combo ds = new Combo(parent, SWT.DROP_DOWN);
		ds.setLayoutData(createLayoutData(true));

		_repo_selector.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent evt) {
		    	if( ds.getSelectionIndex() >= 0 ) {
		    		ds.clearSelection();
		    	}
		    	ds.removeAll();
		    	
		    	Repository repo = getSelectedRepository();
		    	
		    	// A name the user already typed is kept; only an empty one is replaced by the
		    	// repository's next data set name, and the field name is reset to the suggestion.
		    	if( ds.getText().length() == 0 ) {
		    		ds.setText(DataSet.getNextDataSetName(repo));
		    		
		    		_field_selector.setText(TextFactory.getText("DatasetFieldSelectionPage.suggested_field_name"));
		    	}
		    	
				// The list offers the selected repository's existing data sets, while typing a new
				// name stays possible.
				for( DataSet dataset : repo.getDatasetList() ) {
					ds.add(dataset.getName());
				}
		    }
		});

		return ds;
	}

	private Combo createFieldSelector(Composite parent) {
		final Combo fs = new Combo(parent, SWT.DROP_DOWN);
		fs.setLayoutData(createLayoutData(true));
		// Only picking a data set from the list refills the fields; typing a name does not.
		_dataset_selector.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e) {
		    	if( fs.getSelectionIndex() >= 0 ) {
		    		fs.clearSelection();
		    	}
		    	fs.removeAll();
		    	DataSet dataset = getSelectedDataSet();
		    	// A name that matches no data set leaves the field list empty and keeps whatever
		    	// field name is typed.
		    	if( dataset == null) {
		    		return;
		    	}
		    	fs.setItems(dataset.getFieldNames());
		    	// A field name already present is kept; otherwise the data set proposes its next
		    	// field name.
		    	if( fs.getText().length() == 0 ) {
		    		fs.setText(dataset.getNextFieldName());
		    	}
		    }
		});

		// Suggested field name for a new Dataset
		fs.setText(TextFactory.getText("DatasetFieldSelectionPage.suggested_field_name"));
		
		return fs;
	}
}
