/*
 * Adds username and password fields below the page's text, prefilled from the top identity of the
 * authentication usage analysis when one exists. The page is complete while the username is
 * non-empty, and this is rechecked on every edit of either field. finish, reached through
 * AbstractAuthenticationWizard's path walk, stores a FixedIdentity with no domain or workstation
 * under the proxy realm and switches the test case to use identities for the proxy.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2.http;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.AuthenticationUsageAnalysis;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.AbstractAuthenticationWizard;
import com.dalvinia.plugin.wpicore.wizards.authentication2.FinishablePage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The credentials for the proxy that asked for authentication during the recording, prefilled with
 * the identity the browser sent most. Finishing stores them as the test case's proxy identity.
 */
class ProxyIdentityPage extends PlainTextWizardPage implements FinishablePage
{
    /** The realm under which the test case keeps its proxy identity. */
    static final String PROXY_REALM = "proxy";

    private final FixedIdentity _recorded;
    private Text _username;
    private Text _password;

    ProxyIdentityPage(String name, FormToolkitCreator ftc, AuthenticationUsageAnalysis analysis)
    {
        super(name, ftc);
        // Read once at construction; a null identity leaves both fields empty.
        _recorded = analysis.getTopIdentity();
        configureText("ConnectionNegotiationWizard.proxy");
    }

    @Override
    public void createControl(Composite parent)
    {
        super.createControl(parent);
        // The fields go into the composite made by the superclass, so super.createControl must run
        // first.
        Composite fields = new Composite((Composite)getControl(), SWT.NONE);
        fields.setLayout(new GridLayout(2, false));
        fields.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        _username = createField(fields, "ConnectionNegotiationWizard.proxy.username", SWT.BORDER, _recorded == null ? null : _recorded.getUsername());
        _password = createField(fields, "ConnectionNegotiationWizard.proxy.password", SWT.BORDER | SWT.PASSWORD, _recorded == null ? null : _recorded.getPassword());
        // Set once here because the prefill may already hold a username; later edits recheck it
        // through the listeners.
        setPageComplete(_username.getText().length() > 0);
    }

    private Text createField(Composite parent, String label, int style, String value)
    {
        new Label(parent, SWT.NONE).setText(TextFactory.getText(label));
        Text text = new Text(parent, style);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (value != null)
            text.setText(value);
        // The listener is added after setText, so the prefill fires no event; by the first edit
        // both fields exist.
        text.addModifyListener(e -> setPageComplete(_username.getText().length() > 0));
        return text;
    }

    @Override
    public void finish()
    {
        // The cast requires the page to belong to an AbstractAuthenticationWizard.
        AbstractAuthenticationWizard wizard = (AbstractAuthenticationWizard)getWizard();
        wizard.getTestcase().setIdentity(PROXY_REALM, new FixedIdentity(_username.getText(), _password.getText(), null, null));
        wizard.getTestcase().setUseIdentitiesForProxy(true);
    }
}
