/*
 * Lets the user enter a portal e-mail address and password, check them against the portal service,
 * and save them into SystemProperties. createContents fills the fields from stored credentials and
 * sets _credentials_validation_result to TRUE or FALSE, and any edit to either field resets that
 * result and the cached session to null. runVerification logs in while a busy cursor shows and
 * records TRUE or FALSE. getVerifiedCredentials reuses a TRUE result and otherwise verifies again.
 * performOk verifies only when the result is null, then stores the credentials. init must supply
 * the workbench before the buttons are used.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.portal.CachedPortalClientSessionAccess;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.privilege.LicenseUpgradeChecker;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.ExceptionUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Allow user to enter and verify their Portal username/password.
 *
 */
public class PortalPreferencePage extends org.eclipse.jface.preference.PreferencePage implements IWorkbenchPreferencePage {
    Text _email_address;
    Text _password;
    IWorkbench _workbench;

    /** Cached credentials verification - null for 'not checked', TRUE for 'verified', FALSE for 'validation failed' */
    Boolean _credentials_validation_result;
    /**
     * Client session from the last successful verification; it is set only in runVerification on
     * success and cleared when a field is edited or a new verification starts.
     */
    CachedPortalClientSessionAccess _session_access;

    /**
     * Key passed to SystemProperties.getPermlink to look up the sign-up address that the sign-up
     * button opens.
     */
    final static String PERMLINK_PORTAL_SIGNUP = "portal-signup";


    public PortalPreferencePage() {
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
    }


    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        // this page has no defaults to restore
        final Control restoredefaults = getDefaultsButton();
        if (restoredefaults != null)
            restoredefaults.setVisible(false);
    }


    /**
     * Builds the contents of this preference page.
     */
    @Override
    protected Control createContents(Composite parent) {
        // Replaces the parent with a two-column composite so the label and field pairs from
        // createField line up; this composite is what the method returns.
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new GridLayout(2, false));

        // heading
        final Label heading = new Label (parent, SWT.WRAP);
        heading.setText(TextFactory.getText("PortalPreferencePage.heading"));
        final GridData heading_layout_data = new GridData (SWT.FILL, SWT.FILL, true, false, 2, 1);
        heading_layout_data.widthHint = 400;
        heading.setLayoutData(heading_layout_data);

        final Button signup = new Button(parent, SWT.PUSH);
        signup.setText(TextFactory.getText("PortalPreferencePage.signup"));
        signup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent evt) {
                try {
                    // Resolves the sign-up permlink to a URL and opens it in the external browser;
                    // a malformed URL or a browser failure is logged and shown in an error dialog
                    // by the catch below.
                    _workbench.getBrowserSupport().getExternalBrowser().openURL(new URL(SystemProperties.getInstance().getPermlink(PERMLINK_PORTAL_SIGNUP)));
                } catch (Exception ex) {
                    Debug.log.out("PortalPreferencePage - unable to launch portal signup:", ex);
                    final IStatus status = new Status (IStatus.ERROR, "com.dalvinia.wpicore", ex.getLocalizedMessage(), ex);
                    ErrorDialog.openError(PortalPreferencePage.this.getShell(), null, null, status);
                }
            }
        });
        signup.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));

        // username
        _email_address = createField(parent, "PortalPreferencePage.username", SWT.NONE);

        // password
        _password = createField(parent, "Password:", SWT.PASSWORD);

        // Stored credentials are treated as already verified; initializeCredentialField downgrades
        // the result to FALSE if either stored value is null or empty.
        FixedIdentity id = SystemProperties.getInstance().getPortalCredentials();
        if (id != null) {
            _credentials_validation_result = Boolean.TRUE;
            initializeCredentialField(_email_address, id.getUsername());
            initializeCredentialField(_password, id.getPassword());
        } else {
            // FALSE, not null, so performOk skips verification on an untouched page; typing in
            // either field resets the result to null.
            _credentials_validation_result = Boolean.FALSE;
        }


        //---------- button bar ----------
        final Composite button_bar = new Composite(parent, SWT.NONE);
        button_bar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
        final RowLayout button_bar_layout = new RowLayout(SWT.HORIZONTAL);
        button_bar.setLayout(button_bar_layout);


        Button verify = new Button(button_bar, SWT.PUSH);
        verify.setText(TextFactory.getText("PortalPreferencePage.verify"));
        verify.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                runVerification();
            }
        });

        Button check_updates = new Button(button_bar, SWT.PUSH);
        check_updates.setText(TextFactory.getText("PortalPreferencePage.check_for_license_updates"));
        check_updates.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Reuses a TRUE result or runs verification again, which reports its own errors on
                // the page, so a null here needs no further message.
                final FixedIdentity credentials = getVerifiedCredentials();
                if (credentials == null) // verification failed
                    return;
                // The update search and install run with a client accessor built from the verified
                // credentials.
                LicenseUpgradeChecker.findAndInstallUpdates(getShell(), new NewPortalClientAccessor(credentials), null);
            }
        });

        final ModifyListener textchangelistener = new ModifyListener() {

            /**
             * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
             */
            @Override
            public void modifyText(ModifyEvent e) {
                // Any edit invalidates the earlier check: clearing the message, marking the result
                // unchecked and dropping the session makes performOk and getVerifiedCredentials
                // verify again.
                PortalPreferencePage.this.setMessage(null);
                PortalPreferencePage.this._credentials_validation_result = null;
                PortalPreferencePage.this._session_access = null;
            }
        };
        // Listeners are attached only after the stored values were set, so filling the fields from
        // stored credentials does not reset the result chosen above.
        _email_address.addModifyListener(textchangelistener);
        _password.addModifyListener(textchangelistener);


        return parent;
    }


    /** Fills the field with the configured value; a missing value marks the credentials as not valid. */
    private void initializeCredentialField(Text field, String value) {
        // Example: a stored identity with a username but an empty password fills only the username
        // field and turns the result from TRUE to FALSE.
        if (value != null && value.length() > 0)
            field.setText(value);
        else
            _credentials_validation_result = Boolean.FALSE;
    }


    /**
     * Adds a label in the first grid column and a bordered text field in the second that takes the
     * remaining horizontal space; style adds flags such as SWT.PASSWORD to the field.
     */
    private static Text createField(Composite parent, String label_txt_key, int style) {
        final Label label = new Label(parent, SWT.NONE);
        label.setText(TextFactory.getText(label_txt_key));
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        final Text datafield = new Text(parent, SWT.BORDER | style);
        datafield.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return datafield;
    }



    /** Note that this nulls out the cached session value before attempting to verify the current selection. */
    FixedIdentity runVerification() {
        // The session is cleared first so a failed or rejected attempt leaves no session behind.
        _session_access = null;

        final FixedIdentity id = getSelectedCredentials();
        // Both empty-field checks run on trimmed values, so input made only of whitespace is
        // rejected here without contacting the service.
        if (id.getUsername().length() == 0) {
            setMessage(TextFactory.getText("PortalPreferencePage.username_required"), ERROR);
            return null;
        }
        if (id.getPassword().length() == 0) {
            setMessage(TextFactory.getText("PortalPreferencePage.password_required"), ERROR);
            return null;
        }

        // A holder is needed because the anonymous runnable cannot assign to a local variable, and
        // busyCursorWhile runs it off the UI thread.
        final AtomicReference<Boolean> success = new AtomicReference<Boolean>();
        // A fresh session is built for each attempt and kept only if the login succeeds.
        final CachedPortalClientSessionAccess session = new CachedPortalClientSessionAccess(new NewPortalClientAccessor(null));
        try {
            _workbench.getProgressService().busyCursorWhile(new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(TextFactory.getText("PortalPreferencePage.verifying"), IProgressMonitor.UNKNOWN);
                    try {
                        final PortalServiceDatabase db = session.getClient();
                        success.set(db.login(id.getUsername(), id.getPassword()));
                    } catch (IOException mue) {
                        // IOExceptions are wrapped because run may throw only
                        // InvocationTargetException or InterruptedException; busyCursorWhile
                        // passes it on to the catch below.
                        throw new InvocationTargetException(mue);
                    }
                    monitor.done();
                }
            });
        } catch (Exception ex) {
            // Connection errors and interruptions end here: the user sees an error dialog, the
            // result becomes FALSE and no identity is returned.
            Debug.log.out("PortalPreferencePage - unable to verify account:", ex);
            final IStatus status = new Status (IStatus.ERROR, "com.dalvinia.wpicore", ExceptionUtils.getMessageForUser(ex), ex);
            ErrorDialog.openError(getShell(), null, TextFactory.getText("PortalPreferencePage.connect_failed"), status);
            _credentials_validation_result = Boolean.FALSE;
            return null;
        }

        // The login answer decides the result: on TRUE the page shows a success message, keeps the
        // session and returns the checked identity; otherwise it shows the failure message and
        // returns null.
        _credentials_validation_result = success.get();
        if (Boolean.TRUE.equals(_credentials_validation_result)) {
            setMessage(TextFactory.getText("PortalPreferencePage.validation_success"), IMessageProvider.INFORMATION);
            _session_access = session;
            return id;
        } else {
            setMessage(TextFactory.getText("PortalPreferencePage.validation_failed"), IMessageProvider.ERROR);
            return null;
        }

    }


    /** @return valid credentials, or {@code null} when the credentials are not valid. */
    FixedIdentity getVerifiedCredentials() {
        // Only an explicit TRUE skips the check; both null (edited or never checked) and FALSE
        // verify again, which contacts the login service.
        if (! Boolean.TRUE.equals(_credentials_validation_result)) {
            return runVerification();
        } else {
            return getSelectedCredentials();
        }
    }


    /** The credentials currently entered in the fields, trimmed. */
    private FixedIdentity getSelectedCredentials() {
        // Both fields are trimmed, so the values verified and stored carry no leading or trailing
        // spaces.
        return new FixedIdentity(_email_address.getText().trim(), _password.getText().trim(), null, null);
    }


    /**
     * Returning {@code false} here blocks the dialog from applying/closing.
     */
    @Override
    public boolean performOk() {
        // verify the credentials if they were not checked yet
        FixedIdentity id;
        // Only an unchecked result triggers verification here; a TRUE or FALSE result stores the
        // current field contents as they stand.
        if (_credentials_validation_result == null) {
            // no need to verify if the user didn't enter anything
            if (_email_address.getCharCount() == 0 && _password.getCharCount() == 0) {
                // With both fields empty, id stays null and null is passed to setPortalCredentials
                // without contacting the service.
                id = null;
            } else {
                id = runVerification();
                // A failed verification keeps the dialog open with the error message so the user
                // can correct the fields.
                if (id == null)
                    return false;
            }
        } else {
            id = getSelectedCredentials();
        }

        SystemProperties.getInstance().setPortalCredentials(id);

        return true;
    }


    @Override
    public void init(IWorkbench workbench) {
        // The workbench supplies the browser and progress services used by the sign-up button and
        // runVerification.
        _workbench = workbench;
    }


    @Override
    public void dispose() {
        _workbench = null;
        super.dispose();
    }


    /**
     * This id is also used by OpenPreferencePageAction to limit its license dialog to the
     * privilege page and this page.
     */
    public static final String ID = "com.dalvinia.plugin.wpicore.prefs.portal";

}
