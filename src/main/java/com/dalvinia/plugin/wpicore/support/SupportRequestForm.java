/*
 * First page of the support wizard. It collects an email address, plus a request number and
 * comment whose widgets are created disabled and are switched on or off together by setReqFields.
 * Showing the page loads values from the wizard, validates them, and makes this page the attach
 * page's previous page. Hiding it writes the values back to the wizard and its dialog settings.
 * Each text change reruns validateFields, which completes the page when the email is non-empty.
 * getNextPage returns the wizard's _newPage only while the page is complete.
 */
package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * First page of multi-page dialog.
 */
public class SupportRequestForm extends WizardPage implements ModifyListener, SelectionListener {

	private ValidatedText _emailField;
	private ValidatedText _reqNo;
	private Text _comment;

    public static final String NAME = "support";
    private Label _example;

	private Label _request;

	private Label _comment_label;
	
	public SupportRequestForm() {		
		super(NAME);
		setTitle(TextFactory.getText("SupportRequestForm.mytitle"));
        String description = TextFactory.getText("SupportRequestForm.description");
		setDescription(description);
		setPageComplete(false);
        setMessage(TextFactory.getText("SupportRequestForm.message"));
	}
	
	@Override
	public void createControl(Composite parent) {
		// create the composite to hold the widgets
        FormToolkit toolkit = ((SupportWizard) getWizard()).getFormToolkit();
        // The toolkit's background is matched to the parent, so the form blends into the dialog.
        toolkit.setBackground(parent.getBackground());
        Form form = toolkit.createForm(parent);
        form.setText(TextFactory.getText("SupportRequestForm.formtext"));
        Composite body = form.getBody();
		
        GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = 10;
        body.setLayout(layout);

        // The Form itself is the page control, while the widgets go into its body's two-column
        // grid.
        setControl(form);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(form, ((SupportWizard)getWizard()).getHelpContext());
		
		Label label1 = new Label(body, SWT.WRAP);
		label1.setText(TextFactory.getText("SupportRequestForm.line1"));
		// Spanning both columns gives each of these labels a full row.
		label1.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
	    Label emailLabel = new Label(body, SWT.WRAP);
	    emailLabel.setText(TextFactory.getText("Email_Address"));
	    emailLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
		_emailField = new ValidatedText(body, SWT.BORDER);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
        _emailField.setPreferredWidth(60);
		_emailField.setLayoutData(gd);
		// This page listens to its own fields, so every keystroke reruns validation.
		_emailField.addModifyListener(this);

		Composite reqArea = new Composite(body, SWT.NONE);
        GridLayout reqLayout = new GridLayout(2, false);
        reqLayout.marginLeft = 15;
        reqArea.setLayout(reqLayout);
        // A nested two-column grid, indented by 15 pixels, groups the request widgets under the
        // email field.
        reqArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		_request = new Label(reqArea, SWT.NONE);
		_request.setText(TextFactory.getText("Request_Number"));
		_request.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_request.setEnabled(false);

		_reqNo = new ValidatedText(reqArea, SWT.BORDER);
		_reqNo.setText("");
		_reqNo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        _reqNo.setPreferredWidth(10);
		
		_reqNo.addModifyListener(this);
		_reqNo.setEnabled(false);
		Label spacer = new Label(reqArea, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));

		_example = new Label(reqArea, SWT.NONE);
		// The example text is formatted with the name of the wizard's default form.
		_example.setText(TextFactory.getText("SupportRequestForm.example", new Object[]{SupportWizard.getDefaultForm().name()}));
		_example.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		_example.setEnabled(false);
		
		_comment_label = new Label(reqArea, SWT.NONE);
		_comment_label.setText(TextFactory.getText("Comment:"));
		_comment_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		_comment_label.setEnabled(false);
		
		_comment = new Text(reqArea, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
		// The comment box fills its column horizontally and spans two grid rows.
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 2);
		_comment.setLayoutData(gd);
		_comment.addModifyListener(this);
		_comment.setEnabled(false);
			
		new Spacer(reqArea, 10, 100);	
	}
	
	@Override
	public void modifyText(ModifyEvent e) {
		validateFields();
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			((SupportWizard)getWizard())._attachPage.setPreviousPage(this);	
			initFields();
			validateFields();
			// The runnable is queued on the display and runs after the current event finishes. It
			// sets and then clears the error message, so no error text is shown when the page
			// opens, even if validateFields just set the invalid-email message. Page completion is
			// left as validated.
			getShell().getDisplay().asyncExec(new Runnable() {
				@Override
                public void run() {
					setErrorMessage("  ");
					setErrorMessage(null);
				}
			});
		} else {
			// Hiding the page saves the fields, so moving to another page keeps what was typed.
			saveFields();
		}
	}
	
	private void saveFields() {
		SupportWizard wiz = (SupportWizard) getWizard();
		IDialogSettings settings = ((SupportWizard)getWizard()).getSettings();
		String email = _emailField.getText();
		// A non-empty email also creates portal credentials from it, but only if none exist yet.
		// An empty email stores "" in the settings and sets the wizard's _email to null.
		if (email.length()>0) {
			if (SystemProperties.getInstance().getPortalCredentials() == null)
				SystemProperties.getInstance().setPortalCredentials(new FixedIdentity(email, "", null, null));
			settings.put("support_email", email);
			wiz._email = email;
		} else {
			settings.put("support_email", "");
			wiz._email = null;
		}
		// The request number and comment are stored only when non-blank after trimming. Clearing
		// the comment field therefore leaves the earlier "support_comment" value in the settings.
		String reqnum = _reqNo.getText().trim();
		if (reqnum.length() > 0) {		
			settings.put("support_reqnum", reqnum);
		}
		String comment = _comment.getText().trim();
		if (comment.length() > 0) {		
			settings.put("support_comment", comment);
		}
	}

	private void initFields() {
		SupportWizard wiz = (SupportWizard)getWizard();
		if (wiz._email.length()>0) {
			_emailField.setText(wiz._email);
			// The whole prefilled address is selected, so typing replaces it.
			_emailField.setSelection(0, wiz._email.length());
		} else {
			_emailField.forceFocus();
		}
		// toUiString turns a null request number into "", because SWT's setText rejects null.
		_reqNo.setText(toUiString(wiz.getRequestNumber()));
		_comment.setText(wiz._comment);
	}
	
	private static String toUiString(String str) {
		if (str == null) return "";
		else return str;
	}

	private void setReqFields(boolean enabled) {
		// All five request widgets always share one enabled state.
		_example.setEnabled(enabled);
		_reqNo.setEnabled(enabled);
		_request.setEnabled(enabled);
		_comment.setEnabled(enabled);
		_comment_label.setEnabled(enabled);		
	}
	
	@Override
	public IWizardPage getNextPage() {
		// Next is offered only while the page is complete, that is, while the email field is
		// non-empty.
		if (isPageComplete()) { 
			return ((SupportWizard)getWizard())._newPage;
		} else {
			return null;
		}
	}
	
	@Override
	public IWizardPage getPreviousPage() {
		// null disables Back on this first page.
		return null;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// A selection disables the request widgets and then revalidates.
		setReqFields(false);	
		validateFields();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	private void validateFields() {
		boolean reqValid = true;
		String email = _emailField.getText();
		// Only emptiness is checked: any text such as "a" completes the page and clears the error.
		// Empty text shows the invalid-email message and blocks Next.
		if (email != null && email.length() > 0) {
			if (reqValid) {
				setErrorMessage(null);
				setPageComplete(true);
			} else {
				setPageComplete(false);
			}
		} else {
			setErrorMessage(TextFactory.getText("SupportRequestForm.invalid_email"));
			setPageComplete(false);
		}
	}
	
	private boolean validateRequest() {
		String txt = _reqNo.getText();
		if (txt == null) return false;
		txt = txt.trim().toUpperCase();
		int prefix_sep = txt.indexOf('-');
		if (prefix_sep < 0) return false;
		try {
			String form = txt.substring(0, prefix_sep);
			if (!SupportWizard.VALID_SUPPORT_FORMS.contains(form)) return false;
			int issue = Integer.parseInt(txt.substring(prefix_sep + 1, txt.length()));
			return (issue > 0);
		} catch (IllegalArgumentException iae) {
			return false;
		}
	}

}
