/*
 * Builds on RememberChoiceDialog and supplies its three pieces: a single OK button, the text of
 * the don't-show check box, and false for remembering Cancel.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A message with only an OK button and a "don't show this again" check box. Once the user ticks
 * it, later opens skip the dialog and run the OK action (re-enabled on the suppressed dialogs
 * preference page).
 */
public abstract class DontShowMessageDialog extends RememberChoiceDialog
{
    protected DontShowMessageDialog(Shell shell, String settings_key)
    {
        super(shell, settings_key);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // OK is the only button, so OK is the only answer the dialog can give.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL);
    }

    @Override
    protected String getRememberPrompt()
    {
        return TextFactory.getText("DontShowMessageDialog.dont_show");
    }

    @Override
    protected boolean isRememberCancelAllowed()
    {
        return false;
    }
}
