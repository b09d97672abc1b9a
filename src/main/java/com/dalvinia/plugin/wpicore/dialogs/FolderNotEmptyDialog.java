/*
 * Yes/No question naming the folder. The default button index 1 is No, so pressing Enter does not
 * write into the folder.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether files may be written into a folder that is not empty. Button 0 (OK) means yes.
 */
public class FolderNotEmptyDialog extends MessageDialog
{
    public FolderNotEmptyDialog(Shell parent, String path)
    {
        super(parent, TextFactory.getText("FolderNotEmptyDialog.title"), null, TextFactory.getText("FolderNotEmptyDialog.message", path),
            MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 1);
    }
}
