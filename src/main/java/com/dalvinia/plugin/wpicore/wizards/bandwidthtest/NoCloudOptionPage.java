/*
 * Wizard page shown in place of cloud options when no cloud account exists. Its text is picked by
 * the connectivity chosen on the server page. A button under the text opens the cloud account
 * preferences and then has the shared CloudAccountModel reload, so an account added there is seen
 * by the rest of the wizard.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.CloudAccountPage;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Shown when no cloud account is configured: explains, for the connectivity found for the server,
 * whether cloud engines would help, and offers to add an account. The test can go on with local
 * engines, so the page is always complete.
 */
class NoCloudOptionPage extends PlainTextWizardPage
{
    private final CloudAccountModel _accounts;

    NoCloudOptionPage(String name, CloudAccountModel accounts, FormToolkitCreator ftc)
    {
        super(name, ftc);
        _accounts = accounts;
        // Sets the page's title and description from this key base; the body text is set later by
        // setElectedConnectivity.
        configureText("BandwidthWizard.nocloud");
    }

    /** Words the page for the connectivity chosen on the server page (null: unknown). */
    void setElectedConnectivity(ServerTestConnectivity connectivity)
    {
        // The text key ends in the enum constant's name, so a constant named X reads
        // "BandwidthWizard.nocloud.text.X"; null reads the UNKNOWN text, and each constant needs
        // its own text entry.
        setWizardText(TextFactory.getText("BandwidthWizard.nocloud.text." + (connectivity == null ? "UNKNOWN" : connectivity.name())));
    }

    @Override
    public void createControl(Composite parent)
    {
        super.createControl(parent);
        // The superclass creates the page control as a Composite, so the button is added below the
        // text inside it.
        Button add = new Button((Composite)getControl(), SWT.PUSH);
        add.setText(TextFactory.getText("BandwidthWizard.nocloud.add_account"));
        add.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
        add.addListener(SWT.Selection, e -> {
            // A JFace preference dialog blocks in open() until it is closed, so the reload on the
            // next line sees accounts the user added.
            PreferencesUtil.createPreferenceDialogOn(getShell(), CloudAccountPage.ID, null, null).open();
            _accounts.reloadAccounts();
        });
    }
}
