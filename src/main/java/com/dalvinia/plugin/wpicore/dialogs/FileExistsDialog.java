/*
 * Yes/No question naming the path. The default button index 1 is No, so pressing Enter does not
 * overwrite.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether an existing file may be overwritten. Button 0 (OK) means yes.
 */
public class FileExistsDialog extends MessageDialog
{
    public FileExistsDialog(Shell parent, String path)
    {
        // The path is passed into the message text.
        super(parent, TextFactory.getText("FileExistsDialog.title"), null, TextFactory.getText("FileExistsDialog.message", path),
            MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 1);
    }
}
