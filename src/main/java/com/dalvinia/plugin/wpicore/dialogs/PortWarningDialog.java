/*
 * Warning with one OK button. Its message is filled in with the HTTP port, then the secure port.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells the user that the recorder could not listen on the configured HTTP and HTTPS ports.
 */
public class PortWarningDialog extends MessageDialog
{
    public PortWarningDialog(Shell shell, int port, int secure_port)
    {
        // The ports are boxed as Integers into the argument array in that order.
        super(shell, TextFactory.getText("PortWarningDialog.title"), null,
            TextFactory.getText("PortWarningDialog.message", new Object[]{port, secure_port}), WARNING,
            new String[]{IDialogConstants.OK_LABEL}, 0);
    }
}
