package com.dalvinia.plugin.wpicore.dialogs;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class DialogUtils {
    /**
     * Opens a warning question dialog with Ok and Cancel buttons.
     *
     * @param shell the parent shell of the dialog, or null if none
     * @param title the dialog's title, or null if none
     * @param message the message
     * @return true if Ok was pressed; false otherwise
     * @see org.eclipse.jface.dialogs.MessageDialog
     */
    public static boolean openWarningQuestion(final Shell shell, String title,
            String message) {

        // Default button index 1 is Cancel, so pressing Enter does not accept the warning.
        MessageDialog dialog = new MessageDialog(shell, title, null, message,
                MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 1);

        // Any return other than 0, including closing the window, counts as Cancel.
        return (dialog.open() == 0);
    }

    /**
     * Open a modal question dialog on the display thread.
     * @param shell the parent <code>Shell</code> of the dialog. If it is null the 
     *        active workbench window is used.
     * @param title the dialog's title
     * @param message the message
     * @return true if Yes was pressed; false otherwise
     */
  public static boolean syncExecQuestion(final Shell shell, final String title,
      final String message) {
    // Holds the answer from the display thread. syncExec blocks until run finishes, so the value
    // is set before get reads it. This lets non-UI threads ask the question.
    final AtomicBoolean result = new AtomicBoolean();
    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
      public void run() {
        Shell dialogShell = shell;
        if (dialogShell == null) {
          dialogShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
              .getShell();
        }
        result.set(MessageDialog.openQuestion(dialogShell, title, message));
      }
    });
    return result.get();
  }
}
