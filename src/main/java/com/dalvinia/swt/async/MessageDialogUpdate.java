/*
 * Opens an error dialog from any thread. The static openError methods build a MessageDialogUpdate
 * and hand it to onDisplayThread, which runs it at once on a thread with a current Display and
 * otherwise posts it with asyncExec to the default display. execute chooses the parent shell only
 * when it runs, falling back from a null or disposed shell to the active workbench window's shell,
 * then to the display's active shell. A null status gives a plain MessageDialog, otherwise an
 * ErrorDialog showing the status.
 */
package com.dalvinia.swt.async;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Opens an error message box from any thread; the dialog opens on the display thread.
 */
public class MessageDialogUpdate implements AsyncUpdateTarget
{
    /** A plain error message box over shell. */
    public static void openError(Shell shell, String title, String message)
    {
        onDisplayThread(new MessageDialogUpdate(shell, title, message, null));
    }

    /** An error dialog with the status' details over shell. */
    public static void openError(Shell shell, String title, String message, IStatus status)
    {
        onDisplayThread(new MessageDialogUpdate(shell, title, message, status));
    }

    /** An error dialog with the status' details over the active workbench window. */
    public static void openErrorInActiveWindow(String title, String message, IStatus status)
    {
        onDisplayThread(new MessageDialogUpdate(null, title, message, status));
    }

    /** Runs the update now on the display thread, or posts it there from any other thread. */
    private static void onDisplayThread(MessageDialogUpdate update)
    {
        // On the display thread the dialog opens before this returns; from any other thread the
        // call returns before the dialog opens.
        if (Display.getCurrent() != null)
            update.execute();
        else
            Display.getDefault().asyncExec(update::execute);
    }

    MessageDialogUpdate(Shell shell, String title, String message, IStatus status)
    {
        _shell = shell;
        _title = title;
        _message = message;
        _status = status;
    }

    public void execute()
    {
        Shell shell = _shell;
        if (shell == null || shell.isDisposed())
        {
            // When the workbench is not running, or has no active window, the display's active
            // shell is used, which may itself be null.
            IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
            shell = window != null ? window.getShell() : Display.getDefault().getActiveShell();
        }
        if (_status == null)
            MessageDialog.openError(shell, _title, _message);
        else
            ErrorDialog.openError(shell, _title, _message, _status);
    }

    private final Shell _shell;
    private final String _title;
    private final String _message;
    private final IStatus _status;
}
