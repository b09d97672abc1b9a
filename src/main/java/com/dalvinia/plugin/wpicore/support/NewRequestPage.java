/*
 * Wizard page that collects a support request's title and description in a form made by the
 * wizard's toolkit. Every edit revalidates. On being shown, the page reloads the wizard's stored
 * values. On being hidden, it writes them back to the wizard and the dialog settings.
 */
package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;

/**
 * Second page of the support wizard: the title and the description of the request. Both must be
 * filled in; leaving the page stores them in the wizard and its dialog settings.
 */
public class NewRequestPage extends WizardPage
{
    private Text _title;
    private Text _desc;

    public NewRequestPage()
    {
        super("NewRequestPage");
        setTitle(TextFactory.getText("NewRequestPage.mytitle"));
        setDescription(TextFactory.getText("NewRequestPage.description"));
        // Incomplete until validate has seen both fields filled.
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent)
    {
        SupportWizard wiz = (SupportWizard)getWizard();
        Form form = wiz.getFormToolkit().createForm(parent);
        form.setText(TextFactory.getText("NewRequestPage.formtext"));
        Composite body = form.getBody();
        body.setLayout(new GridLayout(1, false));
        // The form, not its body, is the page control, so the wizard shows and sizes the whole
        // form.
        setControl(form);

        new Label(body, SWT.NONE).setText(TextFactory.getText("NewRequestPage.title"));
        _title = new Text(body, SWT.BORDER);
        _title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        new Label(body, SWT.NONE).setText(TextFactory.getText("NewRequestPage.desc"));
        _desc = new Text(body, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Starts the description at 150 pixels high; it still grows with the page.
        gd.heightHint = 150;
        _desc.setLayoutData(gd);
        _title.addModifyListener(e -> validate());
        _desc.addModifyListener(e -> validate());
    }

    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        SupportWizard wiz = (SupportWizard)getWizard();
        if (visible)
        {
            // Makes Back on the attach page return here, whichever page came before.
            wiz._attachPage.setPreviousPage(this);
            // Null values in the wizard, as on the first visit, become empty fields.
            _title.setText(wiz._title == null ? "" : wiz._title);
            _desc.setText(wiz._desc == null ? "" : wiz._desc);
            validate();
        }
        else
        {
            // Runs whenever the page is left, by Next or by Back, so the entries survive moving
            // back and forth between pages.
            wiz._title = _title.getText().trim();
            wiz._desc = _desc.getText().trim();
            // a new request goes to the form of the active support (DEMO without a licence)
            if (wiz.getSupportForm() == null)
                wiz.setSupportForm(SupportWizard.getDefaultForm());
            IDialogSettings settings = wiz.getSettings();
            settings.put(SupportWizard.TITLE_NAME, wiz._title);
            settings.put(SupportWizard.DESCRIP_NAME, wiz._desc);
        }
    }

    private void validate()
    {
        // Whitespace counts as empty: a title of three spaces trims to length 0, which keeps the
        // page incomplete and shows the missing-field message.
        boolean complete = _title.getText().trim().length() > 0 && _desc.getText().trim().length() > 0;
        setErrorMessage(complete ? null : TextFactory.getText("NewRequestPage.missing"));
        setPageComplete(complete);
    }
}
