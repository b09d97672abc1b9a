/*
 * Error dialog with one OK button. Its text comes from getMessage: an open-failure line naming the
 * file in quotes, plus a blank line and an explanation for the three known reason codes.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.OpenRepositoryListener;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells the user that a repository file could not be opened, and why.
 */
public class NavigatorDialog extends MessageDialog
{
    /**
     * @param reason one of the {@link OpenRepositoryListener} REASON_ codes.
     */
    public NavigatorDialog(Shell shell, String name, int reason)
    {
        // getMessage is static because it runs inside the super call, before the object exists.
        super(shell, TextFactory.getText("NavigatorDialog.open_failure_title"), null, getMessage(name, reason), ERROR,
            new String[] { IDialogConstants.OK_LABEL }, 0);
    }

    static String getMessage(String name, int reason)
    {
        String message = TextFactory.getText("NavigatorDialog.open_failure", new Object[] { "\"" + name + "\"" });
        // For example, name x with REASON_CORRUPT gives the failure text for "\"x\"", then "\n\n",
        // then the corrupt text. Unknown codes get the first line only.
        switch (reason)
        {
            case OpenRepositoryListener.REASON_NOT_FOUND:
                return message + "\n\n" + TextFactory.getText("NavigatorDialog.not_found");
            case OpenRepositoryListener.REASON_READ_ERROR:
                return message + "\n\n" + TextFactory.getText("NavigatorDialog.read_error");
            case OpenRepositoryListener.REASON_CORRUPT:
                return message + "\n\n" + TextFactory.getText("NavigatorDialog.corrupt");
            default:
                return message;
        }
    }
}
