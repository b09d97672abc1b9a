/*
 * Warning dialog that lets the user go on with the engines that are enabled or cancel; isCancelled
 * reads which button was pressed.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells that some engines meant to be enabled automatically are not enabled; the user goes on
 * with the engines that are, or cancels the test.
 */
public class EnginesNotEnabledDialog extends MessageDialog
{
    public EnginesNotEnabledDialog(Shell shell)
    {
        // Continue is button 0 and also the default button; Cancel is button 1.
        super(shell, TextFactory.getText("EnginesNotEnabledDialog.title"), null,
            TextFactory.getText("EnginesNotEnabledDialog.message"), WARNING, 0,
            TextFactory.getText("EnginesNotEnabledDialog.continue"), IDialogConstants.CANCEL_LABEL);
    }

    /** True unless the user chose to go on (closing the dialog cancels too). */
    public boolean isCancelled()
    {
        // Compared with index 0 because a MessageDialog's return code is the index of the button
        // pressed.
        return getReturnCode() != 0;
    }
}
