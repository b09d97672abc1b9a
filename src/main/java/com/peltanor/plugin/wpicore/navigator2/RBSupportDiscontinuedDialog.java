/*
 * A one-button warning message dialog that only code in its own package can create.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Warns, when a repository holding browser testcases is opened, that real-browser testcases are
 * no longer supported.
 */
class RBSupportDiscontinuedDialog extends MessageDialog
{
    RBSupportDiscontinuedDialog(Shell shell)
    {
        // Title and text come from TextFactory keys; the null title image keeps the JFace default,
        // and button index 0 makes OK the default button.
        super(shell, TextFactory.getText("RBSupportDiscontinuedDialog.title"), null,
            TextFactory.getText("RBSupportDiscontinuedDialog.message"), WARNING, new String[] { IDialogConstants.OK_LABEL }, 0);
    }
}
