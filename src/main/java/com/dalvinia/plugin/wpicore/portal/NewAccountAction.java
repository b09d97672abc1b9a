/*
 * Provides the account-dialog choice that registers a new portal account from email, password and
 * display name fields. isValid() checks the fields and also shows or hides error markers on them.
 * okPressed() sends the registration through the dialog's portal operation and then opens a
 * pending-confirmation dialog. In blocking mode the account dialog closes first and takes its
 * result from whether confirmation succeeded; otherwise the account dialog closes with OK while
 * the pending dialog stays on the active window.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.util.RegEx;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class NewAccountAction extends AccountActionDialog.Action {
    private Text _email;
    private Text _password;
    private Text _password_confirm;
    private Text _display_name;

    private ControlDecoration _password_mismatch;
    private ControlDecoration _email_validation;

    private final boolean _wait_for_confirmation;

    private final Pattern _email_validation_pattern;

    public NewAccountAction(boolean block_for_cancellation) {
        super(TextFactory.getText("AccountActionDialog.newaccount.title"));
        // The constructor flag is stored as the wait-for-confirmation mode used by okPressed().
        this._wait_for_confirmation = block_for_cancellation;

        Pattern emailvalidator;
        try {
            emailvalidator = RegEx.createEmailSingleGlobalAddressValidator();
        } catch (PatternSyntaxException pse) {
            Debug.log.out("NewAccountAction - error initializing e-mail validator", pse);
            emailvalidator = null;
        }
        // Null when the pattern could not be built; isValid() then accepts any email text.
        this._email_validation_pattern = emailvalidator;
    }

    @Override
    protected boolean isValid() {
        String password = _password.getText();
        boolean password_match = password.equals(_password_confirm.getText());
        // The mismatch marker shows whenever the two password fields differ, even while both are
        // still partly typed.
        setDecorationVisible(_password_mismatch, !password_match);

        String email = _email.getText();
        boolean emailvalid = true;
        if (_email_validation_pattern != null) emailvalid = _email_validation_pattern.matcher(email).matches(); 
        // The email marker stays hidden for an empty field, but an empty email still makes the
        // action invalid if the pattern rejects it.
        setDecorationVisible(_email_validation, email.length() > 0 && !emailvalid);

        // Valid only with matching, non-empty passwords, an accepted email and a non-empty display
        // name.
        return password_match && 
            password.length() > 0 &&
            emailvalid && 
            _display_name.getCharCount() > 0;
    }

    private static void setDecorationVisible(ControlDecoration decoration, boolean visible) {
        if (visible) decoration.show();
        else decoration.hide();
    }

    @Override
    protected Control createControl(Composite parent) {
        parent = new Composite(parent, SWT.NONE);

        // Two columns, so each createTextBlock() call fills one row with its label and text field.
        GridLayout layout = new GridLayout(2, false);
        parent.setLayout(layout);

        _email = createTextBlock(parent, "Email_Address", SWT.SINGLE | SWT.BORDER);
        _password = createTextBlock(parent, "Password:", SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        _password_confirm = createTextBlock(parent, "Confirm_Password:", SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        _display_name = createTextBlock(parent, "Display_Name:", SWT.SINGLE | SWT.BORDER);

        _email_validation = new ControlDecoration(_email, SWT.LEFT | SWT.CENTER);
        _email_validation.setDescriptionText(TextFactory.getText("AccountActionDialog.newaccount.email_invalid.description"));
        
        _password_mismatch = new ControlDecoration(_password_confirm, SWT.LEFT | SWT.CENTER);
        _password_mismatch.setDescriptionText(TextFactory.getText("AccountActionDialog.newaccount.password_mismatch.description"));

        // Must run after the decorations exist, since it assigns their image.
        configureErrorDecoration(layout);

        return parent;
    }
    
    private void configureErrorDecoration(GridLayout layout) {
    	FieldDecorationRegistry fdr = FieldDecorationRegistry.getDefault();
    	// If there is no registry, decoration, or image, the method returns and the decorations
    	// keep no image.
    	if (fdr == null) return;
    	
    	FieldDecoration decoration = fdr.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
        if (decoration == null) {
        	Debug.log.out("NewAccountAction.configureErrorDecoration - no registered error image decoration?");
        	return;
        }
        
        Image image = decoration.getImage();
        if (image == null) {
        	return;
        }
        
        Rectangle size = image.getBounds();
        // Widens the column gap so the marker, drawn left of the field, fits; for example, a
        // 16-pixel image with a gap of 5 makes the gap 17.
        layout.horizontalSpacing = Math.max(layout.horizontalSpacing, size.width + 1);
        
        _password_mismatch.setImage(image);
        _email_validation.setImage(image);
    }

    @Override
    protected boolean okPressed(final AccountActionDialog dialog) {
        // Field values are read here on the UI thread, because the operation below runs in another
        // thread.
        final String email = _email.getText();
        final String password = _password.getText();
        final String name = _display_name.getText();

        Boolean result = dialog.runPortalOperation(new PortalOperation<Boolean>() {
            public Boolean runPortalOperation(PortalServiceDatabase db) throws Exception {
                return db.createRegistration(email, password, name, false);
            }
        });

        // Null means runPortalOperation already showed its error, or produced no result; the
        // dialog stays open.
        if (result == null) return false;
        if (result == false) {
            dialog.setErrorMessage(TextFactory.getText("AccountActionDialog.newaccount.rejected"));
            return false;
        }

        FixedIdentity id = new FixedIdentity(email, password, null, null);
        Shell pending_parent_shell;
        // A blocking pending dialog uses the account dialog's parent, because the account dialog
        // is closed before it opens; otherwise the active window's shell is used.
        if (_wait_for_confirmation) {
            pending_parent_shell = dialog.getParentShell();
        } else {
            pending_parent_shell = ActiveWindowShellProvider.INSTANCE.getShell();
        }
        AccountConfirmationPendingDialog pending = new AccountConfirmationPendingDialog(pending_parent_shell, _wait_for_confirmation, dialog.peekPortalClient(), id);
        if (_wait_for_confirmation) {
            dialog.close();
            pending.open();
            // The result is set after close() and after the pending dialog returns; returning
            // false stops okPressed() in the account dialog from replacing it with OK.
            dialog.setReturnCode(pending.getConfirmationAwaiter().isSuccessfull() ? Window.OK : Window.CANCEL);
            return false;
        } else {
            pending.open();
            // Returning true closes the account dialog with OK while the pending dialog remains
            // open.
            return true;
        }
    }
}
