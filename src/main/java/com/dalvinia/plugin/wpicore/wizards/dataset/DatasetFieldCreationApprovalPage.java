/*
 * Second wizard page, which shows the user an ordered list of the changes that finishing the
 * wizard will make to a data set. Each time the wizard shows this page, it calls
 * updateConfirmationActions with the number of values to insert. That call reads the data set and
 * field chosen on the selection page and the wizard's replace rule, then picks one localized
 * message per planned step. createControl must run before updateConfirmationActions because it
 * creates the text widget and the toolkit, and dispose releases that toolkit.
 */
package com.dalvinia.plugin.wpicore.wizards.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

class DatasetFieldCreationApprovalPage extends WizardPage {

	private FormToolkit _toolkit;
	private FormText _text;
	private static final String PAGE_NAME = "DatasetApproval";

	DatasetFieldCreationApprovalPage() {
		// The title is looked up under the key "DatasetFieldCreationApprovalPage.DatasetApproval",
		// and the page has no image.
		super(PAGE_NAME, TextFactory.getText("DatasetFieldCreationApprovalPage."+PAGE_NAME), null);
	}

	@Override
	public void createControl(Composite parent) {
		setMessage(TextFactory.getText("DatasetFieldCreationApprovalPage.message"));
		setDescription(TextFactory.getText("DatasetFieldCreationApprovalPage.description"));
		
		_toolkit = new FormToolkit(parent.getDisplay());
		_toolkit.setBackground(parent.getBackground());
		Form f = _toolkit.createForm(parent);
		// Reassigning parent puts the text widget inside the form body, while the form itself
		// stays the page control.
		parent = f.getBody();
		parent.setLayout(new FillLayout(SWT.VERTICAL));
		
		_text = _toolkit.createFormText(parent, false);

		setControl(f);
	}

	void updateConfirmationActions(int insert_size) {
		StringBuilder builder = new StringBuilder(2048);
		builder.append("<ol>");
		addConfirmationActions(builder, insert_size);
		builder.append("</ol>");
		// The string is parsed as markup tags and URLs are not turned into links, so every
		// inserted name must already be escaped.
		_text.setText(builder.toString(), true, false);
	}
	
	private void addConfirmationActions(StringBuilder builder, int insert_size) {
		DatasetFieldSelectionPage selector = getSelectionPage();
		DataSet dataset = selector.getSelectedDataSet();
		String field_name = selector.getSelectedFieldName();

		// The three cases follow the same order and tests as the wizard's performFinish, so the
		// listed actions match what finishing does.
		if( dataset == null ) {
			// Create a new Dataset, insert field
			addConfirmationAction(builder, "create_dataset", selector.getSelectedDataSetName(), field_name, insert_size);
			return;
		}
		
		if( getFieldCreationWizard().shouldReplaceDatasetValues(dataset) ) {
			// Overwrite a Dataset
			addConfirmationAction(builder, "replace_dataset", dataset.getName(), field_name, insert_size);
			return;
		}

		// Alter an existing Dataset
		int ds_rows = dataset.getNumberRows();
		if( ds_rows > insert_size ) {
			addConfirmationAction(builder, "truncate_dataset", dataset.getName(), ds_rows, insert_size, ds_rows-insert_size);
		} else if( ds_rows < insert_size ) {
			addConfirmationAction(builder, "truncate_insertion", dataset.getName(), ds_rows, insert_size);
		}
		
		// A negative index means the field is absent and will be added as a new column.
		int field_index = dataset.getFieldIndex(field_name);
		if( field_index < 0 ) {
			addConfirmationAction(builder, "add_dataset_field", dataset.getName(), field_name);
		} else {
			addConfirmationAction(builder, "update_dataset_field", dataset.getName(), field_name);
		}
	}
	
	/**
	 * Append a list item describing an action
	 * @param builder is the StringBuilder to append to
	 * @param action_key is the text key of the action, relative to "DatasetFieldCreationApprovalPage."
	 */
	private static void addConfirmationAction(StringBuilder builder, String action_key, Object... args ) {
		// Only String arguments are escaped, so numbers such as row counts pass through unchanged;
		// the varargs array is rewritten in place.
		for( int i = 0; i < args.length; i++ ) {
			if( args[i] instanceof String ) {
				args[i] = escapeMarkup((String)args[i]);
			}
		}
		builder.append("<li>");
		builder.append(TextFactory.getText("DatasetFieldCreationApprovalPage."+action_key, args));
		builder.append("</li>");
	}

	private static String escapeMarkup(String s) {
		// "&" is replaced first so the entities made by the later replaces are not escaped again,
		// for example "a<b&c" becomes "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public void dispose() {
		// The toolkit created in createControl is disposed here, before the page itself.
		_toolkit.dispose();
		super.dispose();
	}
	private DatasetFieldCreationWizard getFieldCreationWizard() {
		// The cast holds only while this page is added by DatasetFieldCreationWizard.
		return (DatasetFieldCreationWizard)getWizard();
	}
	private DatasetFieldSelectionPage getSelectionPage() {
		return getFieldCreationWizard()._select_page;
	}
}
