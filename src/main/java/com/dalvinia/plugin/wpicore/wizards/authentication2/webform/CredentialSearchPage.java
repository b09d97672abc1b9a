/*
 * Takes the username and password as typed during the recording and scans the request of every
 * transaction for name/value fields whose natural value equals one of them. Fields whose direct
 * parent is a header set are skipped. Each match becomes a FieldUsage that, when given a source,
 * sets it on that value with exact-match replacement. Only when both lists hold at least one match
 * is a WebFormConfigurator built from the typed identity and the usages; otherwise the page shows
 * an error and returns null. The page becomes complete once both texts are non-empty.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2.webform;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.authorization.WebFormConfigurator;
import com.dalvinia.analyzer.authorization.WebFormConfigurator.FieldUsage;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the username and password typed during the recording, and finds the request fields
 * (query and form fields, not headers) that sent them.
 */
class CredentialSearchPage extends PlainTextWizardPage
{
    private Text _username;
    private Text _password;

    CredentialSearchPage(String name, FormToolkitCreator ftc)
    {
        super(name, ftc);
        configureText("WebFormWizard.search");
        // The page starts incomplete; the modify listeners mark it complete once both texts have
        // content.
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent)
    {
        super.createControl(parent);
        Composite fields = new Composite((Composite)getControl(), SWT.NONE);
        fields.setLayout(new GridLayout(2, false));
        fields.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        _username = createField(fields, "WebFormWizard.search.username", SWT.BORDER);
        _password = createField(fields, "WebFormWizard.search.password", SWT.BORDER | SWT.PASSWORD);
    }

    private Text createField(Composite parent, String label, int style)
    {
        new Label(parent, SWT.NONE).setText(TextFactory.getText(label));
        Text text = new Text(parent, style);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        text.addModifyListener(e -> setPageComplete(_username.getText().length() > 0 && _password.getText().length() > 0));
        return text;
    }

    /**
     * @return the login found, or null (with an error message on the page) when the test case
     *         sends the username or the password in no request field
     */
    WebFormConfigurator findUsages(HTTPTestCase testcase)
    {
        String username = _username.getText();
        String password = _password.getText();
        // Both lists are created up front, so the lookups after the scan never find a missing key.
        Map<IdentityField, List<FieldUsage>> usages = new EnumMap<IdentityField, List<FieldUsage>>(IdentityField.class);
        usages.put(IdentityField.USERNAME, new ArrayList<FieldUsage>());
        usages.put(IdentityField.PASSWORD, new ArrayList<FieldUsage>());
        for (TransactionIterator it = new TransactionIterator(testcase); it.next();)
        {
            List<NameValueFieldFacade> fields = new ArrayList<NameValueFieldFacade>();
            collect(new HttpRequestFieldFacade(it.getTransaction()), fields);
            for (NameValueFieldFacade field : fields)
            {
                final FieldFacade value = field.getNaturalValue();
                String recorded = value.getDisplayValue();
                // The username is checked first, so when both texts are equal every match counts
                // as a username, the password list stays empty and the search fails.
                IdentityField kind = recorded.equals(username) ? IdentityField.USERNAME : recorded.equals(password) ? IdentityField.PASSWORD : null;
                if (kind != null)
                    usages.get(kind).add(source -> value.setSource(source, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH));
            }
        }
        // For example, three username fields and no password field still give null.
        if (usages.get(IdentityField.USERNAME).isEmpty() || usages.get(IdentityField.PASSWORD).isEmpty())
        {
            setErrorMessage(TextFactory.getText("WebFormWizard.search.not_found"));
            return null;
        }
        // Clears any error left by an earlier failed search.
        setErrorMessage(null);
        return new WebFormConfigurator(new FixedIdentity(username, password, null, null), usages);
    }

    private static void collect(FieldFacade field, List<NameValueFieldFacade> fields)
    {
        // Only the direct parent is checked; a skipped field's children are still walked below.
        if (field instanceof NameValueFieldFacade && !(field.getParent() instanceof HeaderSetFacade))
            fields.add((NameValueFieldFacade)field);
        // Name/value fields are descended through their natural children, and other facades
        // through all their children.
        for (FieldFacade child : field instanceof NameValueFieldFacade ? ((NameValueFieldFacade)field).getNaturalChildren() : field.getChildren())
            collect(child, fields);
    }
}
