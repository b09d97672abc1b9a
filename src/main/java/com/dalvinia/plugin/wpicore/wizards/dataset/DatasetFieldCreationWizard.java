/*
 * Two-page wizard that writes a column of byte-array values from a DatasetFieldCreator into a data
 * set field the user chooses. The selection page supplies the repository, data set name and field
 * name. A page-change listener refreshes the approval page whenever it becomes current.
 * performFinish then either builds or overwrites a data set whose only field holds the values, or
 * trims an existing data set and fills one field of its rows. shouldReplaceDatasetValues is used
 * by both the approval page and performFinish, so the listed and performed actions agree.
 */
package com.dalvinia.plugin.wpicore.wizards.dataset;

import com.webperfcenter.param.DataSet;

import java.util.Iterator;

import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class DatasetFieldCreationWizard extends Wizard {

	DatasetFieldSelectionPage _select_page;
	DatasetFieldCreationApprovalPage _approve_page;
	final DatasetFieldCreator _creator;

	public DatasetFieldCreationWizard( DatasetFieldCreator dfc ) {
		_creator = dfc;
	}
	
    @Override
	public void addPages() {
    	// Select an insertion point
    	_select_page = new DatasetFieldSelectionPage();
    	addPage(_select_page);
    	
    	// Approval of actions
    	_approve_page = new DatasetFieldCreationApprovalPage();
    	addPage(_approve_page);
	}
	
	@Override
	public boolean performFinish() {
		DataSet dataset = _select_page.getSelectedDataSet();
		// A null data set means the typed name matches no existing data set, so a new one is
		// built.
		if( dataset == null || shouldReplaceDatasetValues(dataset) ) {
			createDatasetValues( dataset );
		} else {
			updateDataset( dataset );
		}
		
		return true;
	}
	
	boolean shouldReplaceDatasetValues( DataSet ds ) {
		String[] existing_fields = ds.getFieldNames();
		// Replacement happens only when the data set has exactly one field and it is the selected
		// one, e.g. fields {"id"} with "id" selected; fields {"id","name"} are updated instead.
		return existing_fields.length == 1 && _select_page.getSelectedFieldName().equals(existing_fields[0]);
	}
	
	@Override
	public void setContainer( IWizardContainer container ) {
		super.setContainer(container);
		// The listener is attached only to containers that report page changes, such as
		// WizardDialog; it fills the approval list with the current value count.
		if( container instanceof IPageChangeProvider ) {
			((IPageChangeProvider)container).addPageChangedListener(new IPageChangedListener() {
				public void pageChanged(PageChangedEvent evt) {
					if( evt.getSelectedPage() == _approve_page ) {
						_approve_page.updateConfirmationActions(_creator.size());
					}
				}
			});
		}
	}
	
	private void createDatasetValues(DataSet dataset) {
		byte[][] field_values = new byte[_creator.size()][];
		int row = 0;
		Iterator<byte[]> it = _creator.iterator();
		while( it.hasNext() ) {
			field_values[row++] = it.next();
		}
		// Values are indexed [field][row], so this wraps the single field's rows as field 0.
		byte[][][] values = new byte[][][] { field_values };

		if( dataset == null ) {
			_select_page.getSelectedRepository().addDataset(new DataSet(_select_page.getSelectedDataSetName(), new String[] {_select_page.getSelectedFieldName()}, values));
		} else {
			dataset.setValues(values);
		}
	}

	private void updateDataset(DataSet dataset) {
		int ds_size = dataset.getNumberRows();
		int in_size = _creator.size();

		// Remove excess rows from the data set
		if( ds_size > in_size ) {
			// With 10 rows and 6 values, overflow is {6,7,8,9}, and ds_size drops to 6 so the fill
			// loop stays in range.
			int[] overflow = new int[ds_size-in_size];
			for( int idx = in_size ; idx < ds_size ; ++idx ) {
				overflow[idx-in_size] = idx;
			}
			dataset.removeRows(overflow);
			ds_size = in_size;
		}

		// Add field to data set
		String field_name = _select_page.getSelectedFieldName();
		int field_index = dataset.getFieldIndex(field_name);
		if( field_index < 0 ) {
			dataset.addField(field_name);
			// The index is read again after addField, because the new column's position is known
			// only from the data set.
			field_index = dataset.getFieldIndex(field_name);
		}
		
		// Populate field in data set
		Iterator<byte[]> it = _creator.iterator();
		// Only ds_size rows are filled, so when there are more values than rows the extra values
		// are not inserted.
		for( int row = 0; row < ds_size; ++row ) {
			dataset.setValue(row, field_index, it.next());
		}
	}
	
	public static int launch( Shell s, DatasetFieldCreator creator ) {
    	// Returns the dialog's open result, Window.OK when finished and Window.CANCEL otherwise.
    	return new WizardDialog( s, new DatasetFieldCreationWizard(creator)).open();
    }
}
