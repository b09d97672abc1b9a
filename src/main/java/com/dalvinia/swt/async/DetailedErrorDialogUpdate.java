/*
 * Opens a DetailedErrorDialog for one error over the shell of a provider when execute runs; run
 * only calls execute, so the same object can also be handed to any API that takes a Runnable.
 */
package com.dalvinia.swt.async;

import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.util.DetailedError;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens a DetailedErrorDialog over the shell of a provider; also usable as a plain Runnable.
 */
class DetailedErrorDialogUpdate implements AsyncUpdateTarget, Runnable
{
    DetailedErrorDialogUpdate(IShellProvider shell, DetailedError error)
    {
        _shell = shell;
        _error = error;
    }

    public void execute()
    {
        Shell shell = _shell.getShell();
        // A disposed shell is replaced by null so the dialog opens without a parent; a null shell
        // is passed on unchanged.
        new DetailedErrorDialog(shell != null && shell.isDisposed() ? null : shell, _error).open();
    }

    public void run()
    {
        execute();
    }

    private final IShellProvider _shell;
    private final DetailedError _error;
}
