/*
 * Confirmation dialog shown before cloud engines are launched, with the engine count filled into
 * its message.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks the user to approve launching new (billed) cloud engines; open() returns Window.OK when
 * approved.
 */
public class ApproveCloudEngineLaunchDialog extends MessageDialog
{
    public ApproveCloudEngineLaunchDialog(Shell shell, int cloud_engines)
    {
        // Button 0 is Launch and button 1 is Cancel; default index 1 makes Cancel the default
        // button, so pressing Enter does not launch.
        super(shell, TextFactory.getText("ApproveCloudEngineLaunchDialog.title"), null,
            TextFactory.getText("ApproveCloudEngineLaunchDialog.message", new Object[] { cloud_engines }),
            QUESTION, 1, TextFactory.getText("ApproveCloudEngineLaunchDialog.launch"), IDialogConstants.CANCEL_LABEL);
    }
}
