/*
 * Warning dialog with OK and Cancel buttons, shown before a field's required encoding is turned
 * off.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Warns that turning off a field's required encoding may send values the server cannot read; OK
 * (Window.OK) goes on, Cancel (Window.CANCEL) keeps the encoding.
 */
class EncodingOverrideWarningDialog extends MessageDialog
{
	EncodingOverrideWarningDialog(Shell shell)
	{
		// The last argument makes button 1, Cancel, the default, so pressing Enter keeps the
		// encoding.
		super(shell, TextFactory.getText("EncodingOverrideWarningDialog.title"), null,
				TextFactory.getText("EncodingOverrideWarningDialog.message"), WARNING,
				new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 1);
	}
}
