/*
 * Pairs an information message dialog with the AccountConfirmationAwaiter created for it, which
 * callers reach through getConfirmationAwaiter.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.net.http.auth.FixedIdentity;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells the user to confirm the new portal account from the e-mail that was sent, while an
 * AccountConfirmationAwaiter polls the portal; the awaiter closes this dialog once the account
 * accepts a login. Closing the dialog stops the polling.
 */
class AccountConfirmationPendingDialog extends MessageDialog
{
    private final AccountConfirmationAwaiter _awaiter;

    AccountConfirmationPendingDialog(Shell parent, boolean wait_for_confirmation, PortalServiceDatabase client, FixedIdentity id)
    {
        // The dialog has a single button at index 0: Cancel while it waits for confirmation,
        // otherwise OK.
        super(parent, TextFactory.getText("AccountConfirmationPendingDialog.title"), null,
            TextFactory.getText("AccountConfirmationPendingDialog.message", id.getUsername()), MessageDialog.INFORMATION,
            new String[] { wait_for_confirmation ? IDialogConstants.CANCEL_LABEL : IDialogConstants.OK_LABEL }, 0);
        // When not waiting, open returns at once and the dialog stays on screen without blocking
        // the caller.
        setBlockOnOpen(wait_for_confirmation);
        // The awaiter is given this dialog so that it can close it when the account becomes
        // usable.
        _awaiter = new AccountConfirmationAwaiter(client, id, this);
    }

    AccountConfirmationAwaiter getConfirmationAwaiter()
    {
        return _awaiter;
    }

    @Override
    public boolean close()
    {
        // Cancelling here means every way of closing stops the polling: the button, the window's
        // close box, or the awaiter itself.
        _awaiter.cancel();
        return super.close();
    }
}
