/*
 * Warning with one OK button whose message is filled in with the repository's file path.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Warns that a repository was opened read-only, so changes to it are not saved.
 */
public class RepositoryWarningDialog extends MessageDialog
{
    public RepositoryWarningDialog(Shell shell, Repository repository)
    {
        // The repository must not be null, since its path is read here.
        super(shell, TextFactory.getText("RepositoryWarningDialog.title"), null,
            TextFactory.getText("RepositoryWarningDialog.message", new Object[]{repository.getFilePath()}), WARNING,
            new String[]{IDialogConstants.OK_LABEL}, 0);
    }
}
